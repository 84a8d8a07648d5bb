/*
 * Relays XML statistics text from a DataMan system to managed code. Class loading binds
 * n_onXmlStatisticsArrived through the Mono runtime, the constructor creates the managed peer, and
 * onXmlStatisticsArrived forwards both arguments as they came. Referenced objects stay alive while
 * this peer is reachable, until monodroidClearReferences drops them.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnXmlStatisticsArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnXmlStatisticsArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onXmlStatisticsArrived:(Lcom/solvilio/cmbsdk/DataManSystem;Ljava/lang/String;)V:GetOnXmlStatisticsArrived_Lcom_solvilio_cmbsdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnXmlStatisticsArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// The string names the managed implementor type and assembly that the runtime pairs with
		// this class.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnXmlStatisticsArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnXmlStatisticsArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnXmlStatisticsArrivedListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the managed parameterless
		// constructor.
		if (getClass () == DataManSystem_OnXmlStatisticsArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnXmlStatisticsArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onXmlStatisticsArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String xml)
	{
		n_onXmlStatisticsArrived (system, xml);
	}

	private native void n_onXmlStatisticsArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String xml);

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
