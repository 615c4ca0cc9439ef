/*
 * Reacts to package broadcasts by finding the launcher activity of the named package and, when
 * that package belongs to a listed offer, starting the reward chain. runApplication clears the
 * dianjin download folder. If the offer id matches the id stored by the download listener, it
 * sends an installation check whose response goes to ActivationCheckListener together with the
 * launch intent; the app is started only after the reward succeeds. The static activatedListener,
 * set with setListener, receives the outcome codes.
 */
package com.nd.dianjin.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.activity.OfferAppAdapter;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.LogUtil;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.RequestHelper;
import com.nd.dianjin.webservice.ServiceRequest;

import java.io.File;
import java.util.List;

/** Listens for package change broadcasts. */
public class PackageChangedBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared with ActivationCheckListener and RewardListener, which call it without a null check;
	 * it stays null until setListener is called.
	 */
	static DianJinPlatform.AppActivatedListener activatedListener = null;
	
	/**
	 * Acts only when external storage is mounted and deletes each entry directly inside the
	 * dianjin folder, without descending into subfolders.
	 */
	public static void deleteFile(){
		 if (Environment.getExternalStorageState().           
     		        equals(android.os.Environment.MEDIA_MOUNTED)) 
     		 {
     			File folder=new File(Environment.getExternalStorageDirectory()+"/dianjin");
     		    if (folder.exists()) {  
    		        File[] files=folder.listFiles();  
    		        for(int i=0; i<files.length; i++){ 
    		            files[i].delete();   
      		        }  
           		}
     		 }
	}

  /**
   * Returns true when the package has a launcher activity and no installation check was started.
   * Returns false when a check was started, when no launcher activity matched, or when an
   * exception occurred.
   */
  public static boolean runApplication(Context context, String packageName) 
  {
	   PackageManager pm = context.getPackageManager();
	   try {
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
	    // Scans every launcher activity on the device and takes the first one whose application
	    // package equals packageName.
	    final List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
	    for (final ResolveInfo info : apps) {
	     if (packageName.equals(info.activityInfo.applicationInfo.packageName)) {
	      mainIntent.setComponent(new ComponentName(
	        info.activityInfo.applicationInfo.packageName,
	        info.activityInfo.name));
	      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      // Package names are compared case-insensitively, and every matching offer clears the
	      // download folder, even when its id differs from installed_App_Id.
	      for(final AppInfo offer : DataModel.allAppInfoList) 
		  {
		  	  
			  if (offer.getPackageName().equalsIgnoreCase(packageName))
			  {
				  deleteFile();
				  	if ( offer.getId() ==OfferAppAdapter.installed_App_Id)
					 {
				  		ServiceRequest request = new ServiceRequest(context,packageName);
					  	request.setInstalledAppId(OfferAppAdapter.installed_App_Id);
					    request.setEncryptionMethod((byte)0x02);
						request.setAct((short) 0x0003); 
						
						new RequestHelper().conditionalMonitor(context, request, new ActivationCheckListener(context, packageName, offer, mainIntent));
						// Returns without launching; RewardListener starts the intent after a
						// successful reward.
						return false;
					 }
			  }
		  }
	      // A launcher activity was found but no offer needed a check; the intent is built but not
	      // started here.
	      return true;
	     }
	    }
	   }
	   catch (Exception e) 
	   {
		   LogUtil.e("PackagedChangedBroadcastReceiver", "自动打开失败");
	   }
	   return false;
  }  
  
  public static void setListener(DianJinPlatform.AppActivatedListener listener)
  {
	  	activatedListener = listener;
  }
  
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	LogUtil.i("PackagedChangedBroadcastReceiver", "onReceive()>>");
    	// Package broadcasts carry a package: data URI, so the scheme-specific part is the package
    	// name. The boolean result of runApplication is not used here.
    	String packageName = intent.getData().getSchemeSpecificPart();
    	runApplication(context,packageName);
    }
}
