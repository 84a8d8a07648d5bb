/*
 * Relays a reader device's battery level, with a Throwable, into managed code. The static
 * registration binds n_onDeviceBatteryLevelReceived when the class loads, and the constructor
 * activates the managed object. onDeviceBatteryLevelReceived then passes device, level and error
 * through unchanged. The list kept by monodroidAddReference holds objects alive until it is
 * cleared.
 */
package mono.com.solvilio.cmbsdk.readerdevice;

public class ReaderDevice_OnDeviceBatteryLevelListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnDeviceBatteryLevelListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature order of device, int, then Throwable must match the native method's
		// parameters.
		__md_methods = 
			"n_onDeviceBatteryLevelReceived:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;ILjava/lang/Throwable;)V:GetOnDeviceBatteryLevelReceived_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_ILjava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnDeviceBatteryLevelListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnDeviceBatteryLevelListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnDeviceBatteryLevelListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnDeviceBatteryLevelListenerImplementor ()
	{
		super ();
		if (getClass () == ReaderDevice_OnDeviceBatteryLevelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice+IOnDeviceBatteryLevelListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onDeviceBatteryLevelReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, int level, java.lang.Throwable error)
	{
		// The level is an int passed as is, so no range is enforced on this side.
		n_onDeviceBatteryLevelReceived (device, level, error);
	}

	private native void n_onDeviceBatteryLevelReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, int level, java.lang.Throwable error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers a peer that never received a reference.
		if (refList != null)
			refList.clear ();
	}
}
