// Stand-in for the MX Connect app's service, which links apps to the MX reader attached to the phone
// (an outside app, not rebuilt): a bound Messenger service speaking the message codes and bundle keys
// of com.solvilio.cmbsdk.MXConnectServiceConnector, with a standin.ReaderStandIn as the attached reader.
package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import standin.ReaderStandIn;

public class MXConnectService extends Service {
    // Requests: 100 register (replyTo, "package_name"), 101 disconnect, 102 data ("data"), 103 battery
    // ("battery_percentage"). Replies: 1001 connected, 1005 connection failed, 102 data, 1002 link dropped.
    private HandlerThread thread;
    private Messenger messenger;
    private volatile ReaderStandIn attachedReader;
    private volatile int batteryPercentage = -1;
    private Link link;

    /** The app's side of one link: what the reader writes goes to the app as data messages. */
    private class Link extends OutputStream {
        final Messenger client;
        final PipedOutputStream toReader = new PipedOutputStream();
        volatile boolean open = true;

        Link(Messenger client) {
            this.client = client;
        }

        @Override
        public void write(int b) {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Bundle data = new Bundle();
            data.putByteArray("data", Arrays.copyOfRange(b, off, off + len));
            send(client, 102, data);
        }

        /** The reader ended the session: the app is told the link dropped, unless it asked for the end. */
        @Override
        public void close() {
            if (open) {
                open = false;
                send(client, 1002, null);
            }
        }
    }

    /** Attaches a reader to the phone (null: none attached, so connecting fails). */
    public void setAttachedReader(ReaderStandIn reader) {
        attachedReader = reader;
    }

    /** The battery level the app last reported, -1 before any. */
    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    @Override
    public void onCreate() {
        thread = new HandlerThread("MXConnectService");
        thread.setDaemon(true);
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        end();
        thread.quit();
    }

    private void handle(Message msg) {
        try {
            switch (msg.what) {
                case 100:
                    end();
                    ReaderStandIn reader = attachedReader;
                    if (reader == null) {
                        send(msg.replyTo, 1005, null);
                        break;
                    }
                    link = new Link(msg.replyTo);
                    reader.serve(new PipedInputStream(link.toReader, 64 * 1024), link);
                    send(msg.replyTo, 1001, null);
                    break;
                case 101:
                    end();
                    break;
                case 102:
                    if (link != null) {
                        link.toReader.write(msg.getData().getByteArray("data"));
                        link.toReader.flush();
                    }
                    break;
                case 103:
                    batteryPercentage = msg.getData().getInt("battery_percentage");
                    break;
            }
        } catch (IOException e) {
            // The reader's side is gone.
            if (link != null) link.close();
        }
    }

    private void end() {
        if (link != null) {
            link.open = false;
            try {
                link.toReader.close();
            } catch (IOException ignored) {
            }
            link = null;
        }
    }

    private static void send(Messenger to, int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        if (data != null) msg.setData(data);
        try {
            to.send(msg);
        } catch (Exception ignored) {
        }
    }
}
