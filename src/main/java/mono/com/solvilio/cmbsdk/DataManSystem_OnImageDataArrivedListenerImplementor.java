package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnImageDataArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnImageDataArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onImageDataArrived:(Lcom/solvilio/cmbsdk/DataManSystem;I[B)V:GetOnImageDataArrived_Lcom_solvilio_cmbsdk_DataManSystem_IarrayBHandler:Com.Solvilio.Cmbsdk.DataManSystem/IOnImageDataArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration happens during class initialization, so the native call can never run
		// before it is bound.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageDataArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnImageDataArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnImageDataArrivedListenerImplementor ()
	{
		super ();
		// The exact-class check keeps a Java subclass from activating this base managed type a
		// second time.
		if (getClass () == DataManSystem_OnImageDataArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageDataArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onImageDataArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, byte[] bytes)
	{
		// The byte array reference itself is passed, so the managed side sees the same array
		// object.
		n_onImageDataArrived (system, resultId, bytes);
	}

	private native void n_onImageDataArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, byte[] bytes);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Calling this before any reference was added does nothing, because the list is still
		// null.
		if (refList != null)
			refList.clear ();
	}
}
