/*
 * Relays a training result string from a DataMan system into managed code. Class loading registers
 * the one native method with the Mono runtime, and the constructor activates the managed
 * counterpart. onTrainingResultArrived hands the system and result to native code without checking
 * either. The reference list ties other objects' lifetimes to this peer.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnTrainingResultArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnTrainingResultArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature takes a DataManSystem and a String and returns void, matching
		// n_onTrainingResultArrived.
		__md_methods = 
			"n_onTrainingResultArrived:(Lcom/solvilio/cmbsdk/DataManSystem;Ljava/lang/String;)V:GetOnTrainingResultArrived_Lcom_solvilio_cmbsdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnTrainingResultArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnTrainingResultArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnTrainingResultArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnTrainingResultArrivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnTrainingResultArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnTrainingResultArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onTrainingResultArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String result)
	{
		n_onTrainingResultArrived (system, result);
	}

	private native void n_onTrainingResultArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String result);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list itself, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
