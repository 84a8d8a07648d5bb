/*
 * Relays completion of a reader-device connection attempt, together with a Throwable, into a
 * managed handler. Loading the class registers the native method with the Mono runtime, and the
 * constructor creates the managed peer. Callbacks therefore work only on instances built through
 * that constructor. onConnectionCompleted forwards the device and the Throwable untouched, with no
 * null check.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_OnConnectionCompletedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnConnectionCompletedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Throwable appears in both the JNI signature and the handler getter name, and both must
		// agree with the native declaration.
		__md_methods = 
			"n_onConnectionCompleted:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Ljava/lang/Throwable;)V:GetOnConnectionCompleted_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnConnectionCompletedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnConnectionCompletedListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnConnectionCompletedListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnConnectionCompletedListenerImplementor ()
	{
		super ();
		if (getClass () == ReaderDevice_OnConnectionCompletedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnConnectionCompletedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error)
	{
		n_onConnectionCompleted (device, error);
	}

	private native void n_onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each add keeps a strong Java reference until the list is cleared.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
