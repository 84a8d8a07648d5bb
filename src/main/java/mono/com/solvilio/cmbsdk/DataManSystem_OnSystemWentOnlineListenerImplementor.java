/*
 * Relays the DataMan online notification from Java into a managed handler in
 * XamarinDataManLibrary. The static block runs before any native call can happen, since the
 * registration is what binds n_onSystemWentOnline. The constructor then creates the managed peer,
 * and the listener method forwards the system unchanged.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnSystemWentOnlineListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnSystemWentOnlineListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature "(Lcom/solvilio/cmbsdk/DataManSystem;)V" must stay in step with the
		// native declaration below, or the managed handler will not bind.
		__md_methods = 
			"n_onSystemWentOnline:(Lcom/solvilio/cmbsdk/DataManSystem;)V:GetOnSystemWentOnline_Lcom_solvilio_cmbsdk_DataManSystem_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnSystemWentOnlineListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnSystemWentOnlineListenerImplementor, XamarinDataManLibrary", DataManSystem_OnSystemWentOnlineListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnSystemWentOnlineListenerImplementor ()
	{
		super ();
		// Activation runs only when this exact class is instantiated; a subclass instance skips
		// this call.
		if (getClass () == DataManSystem_OnSystemWentOnlineListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnSystemWentOnlineListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSystemWentOnline (com.solvilio.cmbsdk.DataManSystem system)
	{
		n_onSystemWentOnline (system);
	}

	private native void n_onSystemWentOnline (com.solvilio.cmbsdk.DataManSystem system);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, the list holds strong references, so added objects are not collected
		// while this peer is reachable.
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
