/*
 * Relays the DataMan offline notification from Java into a managed handler. Loading the class
 * registers the native method table with the Mono runtime, the constructor creates the matching
 * managed object, and onSystemWentOffline passes the system straight to native code. Objects added
 * through monodroidAddReference stay reachable until they are cleared.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnSystemWentOfflineListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnSystemWentOfflineListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries have the form native name, JNI signature, handler getter, then invoker type and
		// assembly, and each ends in a newline.
		__md_methods = 
			"n_onSystemWentOffline:(Lcom/solvilio/cmbsdk/DataManSystem;)V:GetOnSystemWentOffline_Lcom_solvilio_cmbsdk_DataManSystem_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnSystemWentOfflineListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnSystemWentOfflineListenerImplementor, XamarinDataManLibrary", DataManSystem_OnSystemWentOfflineListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnSystemWentOfflineListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnSystemWentOfflineListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnSystemWentOfflineListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSystemWentOffline (com.solvilio.cmbsdk.DataManSystem system)
	{
		n_onSystemWentOffline (system);
	}

	private native void n_onSystemWentOffline (com.solvilio.cmbsdk.DataManSystem system);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on first use, so clearing before any add does nothing.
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
