package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnImageArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnImageArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onImageArrived:(Lcom/solvilio/cmbsdk/DataManSystem;ILandroid/graphics/Bitmap;)V:GetOnImageArrived_Lcom_solvilio_cmbsdk_DataManSystem_ILandroid_graphics_Bitmap_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnImageArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnImageArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnImageArrivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnImageArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onImageArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, android.graphics.Bitmap bitmap)
	{
		// All three arguments cross the bridge as given; for example, resultId 5 reaches the
		// managed handler as 5 with the same Bitmap reference.
		n_onImageArrived (system, resultId, bitmap);
	}

	private native void n_onImageArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, android.graphics.Bitmap bitmap);

	/**
	 * Holds Java-side references on behalf of the managed peer so those objects stay reachable
	 * until monodroidClearReferences empties the list.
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
