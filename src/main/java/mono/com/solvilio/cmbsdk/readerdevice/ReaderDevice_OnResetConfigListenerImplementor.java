/*
 * Relays completion of a reader-device configuration reset, with a Throwable, into managed code.
 * The static block registers n_onResetConfigCompleted with the Mono runtime before any instance
 * exists. The constructor then activates the matching managed object, and onResetConfigCompleted
 * forwards both arguments unchanged.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_OnResetConfigListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnResetConfigListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResetConfigCompleted:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Ljava/lang/Throwable;)V:GetOnResetConfigCompleted_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnResetConfigListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Register pairs this Java class with its managed implementor type and the method table
		// above.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnResetConfigListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnResetConfigListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnResetConfigListenerImplementor ()
	{
		super ();
		// Activation is skipped when a subclass is being built.
		if (getClass () == ReaderDevice_OnResetConfigListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnResetConfigListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onResetConfigCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error)
	{
		n_onResetConfigCompleted (device, error);
	}

	private native void n_onResetConfigCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The first add creates the list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing releases held objects for Java collection once nothing else references them.
		if (refList != null)
			refList.clear ();
	}
}
