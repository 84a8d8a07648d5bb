/*
 * Lets a managed .NET listener receive symbology results from the reader through the Mono for
 * Android runtime. The static block registers this class and its method table with the runtime.
 * The constructor creates the managed peer. The callback passes its arguments unchanged to a
 * native method bound to the managed handler.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_OnSymbologyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnSymbologyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line gives a native method name, its JNI signature, the managed handler getter and
		// the invoker type, separated by colons.
		__md_methods = 
			"n_onSymbologyEnabled:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/enums/Symbology;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnSymbologyEnabled_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_enums_Symbology_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnSymbologyListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnSymbologyListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnSymbologyListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnSymbologyListenerImplementor ()
	{
		super ();
		// Activation is skipped when a subclass is being constructed, so that subclass can
		// activate its own managed type.
		if (getClass () == ReaderDevice_OnSymbologyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnSymbologyListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.enums.Symbology symbology, java.lang.Boolean enabled, java.lang.Throwable error)
	{
		n_onSymbologyEnabled (device, symbology, enabled, error);
	}

	private native void n_onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.enums.Symbology symbology, java.lang.Boolean enabled, java.lang.Throwable error);

	private java.util.ArrayList refList;
	/**
	 * Keeps objects the managed side hands over strongly reachable from Java until the list is
	 * cleared; the list is created only on first use.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
