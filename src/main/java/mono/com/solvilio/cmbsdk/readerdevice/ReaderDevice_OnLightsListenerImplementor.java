/*
 * Relays the outcome of a reader-device lights request into a managed handler. Registration at
 * class load binds the native method, and the constructor creates the managed peer.
 * onLightsOnCompleted then forwards the device, a boxed Boolean and a Throwable.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_OnLightsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnLightsListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The Boolean is the object type java/lang/Boolean, not the primitive, so a null can pass
		// through.
		__md_methods = 
			"n_onLightsOnCompleted:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnLightsOnCompleted_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnLightsListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnLightsListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnLightsListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnLightsListenerImplementor ()
	{
		super ();
		if (getClass () == ReaderDevice_OnLightsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnLightsListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onLightsOnCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Boolean on, java.lang.Throwable error)
	{
		// No unboxing happens here, so a null on value does not throw before it reaches native
		// code.
		n_onLightsOnCompleted (device, on, error);
	}

	private native void n_onLightsOnCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Boolean on, java.lang.Throwable error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Holding objects here ties their Java lifetime to this peer.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
