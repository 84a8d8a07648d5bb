package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnResponseReceivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnResponseReceivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// This entry differs from the others in taking a DmccResponse object as the second
		// parameter instead of a primitive or String.
		__md_methods = 
			"n_onResponseReceived:(Lcom/solvilio/cmbsdk/DataManSystem;Lcom/solvilio/cmbsdk/DmccResponse;)V:GetOnResponseReceived_Lcom_solvilio_cmbsdk_DataManSystem_Lcom_solvilio_cmbsdk_DmccResponse_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnResponseReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// The runtime binds n_onResponseReceived here once per class load, before any instance can
		// exist.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnResponseReceivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnResponseReceivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnResponseReceivedListenerImplementor ()
	{
		super ();
		// For a subclass the check is false, so that subclass's constructor activates its own
		// managed type instead.
		if (getClass () == DataManSystem_OnResponseReceivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnResponseReceivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onResponseReceived (com.solvilio.cmbsdk.DataManSystem system, com.solvilio.cmbsdk.DmccResponse response)
	{
		// The response object reference is passed across as is, with no inspection on the Java
		// side.
		n_onResponseReceived (system, response);
	}

	private native void n_onResponseReceived (com.solvilio.cmbsdk.DataManSystem system, com.solvilio.cmbsdk.DmccResponse response);

	/**
	 * Strong references stored here outlive any local use, until monodroidClearReferences empties
	 * the list.
	 */
	private java.util.ArrayList refList;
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
