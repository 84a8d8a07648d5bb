package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnStatusEventArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnStatusEventArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature has a DataManSystem and a String with no result id, so status events carry
		// only text.
		__md_methods = 
			"n_onStatusEventArrived:(Lcom/solvilio/cmbsdk/DataManSystem;Ljava/lang/String;)V:GetOnStatusEventArrived_Lcom_solvilio_cmbsdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnStatusEventArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration during class initialization ensures the native method is available before
		// the first callback arrives.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnStatusEventArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnStatusEventArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnStatusEventArrivedListenerImplementor ()
	{
		super ();
		// The managed constructor used takes no arguments, hence the empty signature and empty
		// array.
		if (getClass () == DataManSystem_OnStatusEventArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnStatusEventArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onStatusEventArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String text)
	{
		// The text is forwarded unchanged to the managed handler, and nothing is returned.
		n_onStatusEventArrived (system, text);
	}

	private native void n_onStatusEventArrived (com.solvilio.cmbsdk.DataManSystem system, java.lang.String text);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
