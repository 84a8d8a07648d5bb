/*
 * Lets a managed .NET listener receive reader availability, connection and read-result callbacks
 * through the Mono for Android runtime. Class loading runs the static block, which registers the
 * class with three method-table entries. Construction then activates the managed peer. Each of the
 * three callbacks passes its arguments straight to a matching native method, which the runtime
 * routes to the managed handler named in the table. The reference list holds Java objects for the
 * managed peer's sake until it is cleared.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_ReaderDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.ReaderDeviceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line gives a native method name, its JNI signature, the managed handler getter and
		// the invoker type; the order of the lines matches the three native methods declared
		// below.
		__md_methods = 
			"n_onAvailabilityChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnAvailabilityChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onConnectionStateChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnConnectionStateChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onReadResultReceived:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/readerdevice/ReadResults;)V:GetOnReadResultReceived_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_readerdevice_ReadResults_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IReaderDeviceListenerImplementor, XamarinDataManLibrary", ReaderDevice_ReaderDeviceListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_ReaderDeviceListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates this managed type; a subclass skips it
		// and handles activation in its own constructor.
		if (getClass () == ReaderDevice_ReaderDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IReaderDeviceListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device)
	{
		n_onAvailabilityChanged (device);
	}

	private native void n_onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device);


	public void onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device)
	{
		n_onConnectionStateChanged (device);
	}

	private native void n_onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device);


	/**
	 * Receives both the device and its read results and forwards the pair together, so the managed
	 * handler sees them as one event.
	 */
	public void onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.readerdevice.ReadResults results)
	{
		n_onReadResultReceived (device, results);
	}

	private native void n_onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.readerdevice.ReadResults results);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily, so a peer that is never given references holds no list;
	 * duplicates are kept, since ArrayList does not check for them.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object for reuse and does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
