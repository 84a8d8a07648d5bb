/*
 * Relays each XML result, with its numeric id, from a DataMan system into a managed handler. The
 * native table is registered when the class loads and the managed object is activated in the
 * constructor; only then can a callback reach n_onXmlResultArrived. Held references live in a
 * lazily created list.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnXmlResultArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnXmlResultArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onXmlResultArrived:(Lcom/solvilio/cmbsdk/DataManSystem;ILjava/lang/String;)V:GetOnXmlResultArrived_Lcom_solvilio_cmbsdk_DataManSystem_ILjava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnXmlResultArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnXmlResultArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnXmlResultArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnXmlResultArrivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnXmlResultArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnXmlResultArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	/**
	 * resultId and xml are forwarded untouched, and this side does no range or null check.
	 */
	public void onXmlResultArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String xml)
	{
		n_onXmlResultArrived (system, resultId, xml);
	}

	private native void n_onXmlResultArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String xml);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// There is no duplicate check: the same object added twice is held twice.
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
