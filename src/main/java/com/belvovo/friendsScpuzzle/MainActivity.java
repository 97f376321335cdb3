/*
 * Hosts the Unity player and the Java side of deep links, Google Play in-app billing and disk
 * queries. A "type" query parameter from the launch URI is stored for Unity to collect once
 * through GetExecuteType. onCreate binds the billing service, and mService is filled in
 * asynchronously when the connection completes. PurchaseItem first consumes an already-owned copy
 * of the product. Otherwise it launches the Play purchase flow with request code 1299, and
 * onActivityResult consumes the result. Outcomes reach Unity through SendMessageClass as
 * GOOGLE_OnComplete, GOOGLE_OnError or GOOGLE_OnProcess.
 */
package com.belvovo.friendsScpuzzle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
	private final String LOGID = "Friends";
	
	private boolean isInitialized = false;
	private String executeType = null;
	Boolean test = true;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		InitializeInAppBilling();
		
		if (isInitialized==false)
		{			
			isInitialized = true;
		}
		
		Log.d(LOGID, " created.");
	}
	
	@Override
	protected void onStart()
	{
		// The URI is read before super.onStart, so the type is stored before the Unity player
		// resumes.
		Uri data = getIntent().getData();

		if (data!=null)
		{
			String type = data.getQueryParameter("type");
			
			if (type!=null && !type.isEmpty())
			{
				executeType = type;
				Log.d(LOGID, "executeType setted.");
			}
			// Clearing the data stops a later onStart from storing the same type again.
			getIntent().setData(null);
		}
	
		super.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so the next onStart reads the newest launch URI.
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
			
	/**
	 * Returns the pending type and clears it, so each deep link is delivered at most once; later
	 * calls return null.
	 */
	public String GetExecuteType()
	{
		String type = executeType;
		executeType = null;
		return type;
	}
	
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // inapp
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1299 is the request code that PurchaseItem passes to startIntentSenderForResult.
        if (requestCode == 1299) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
            	
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    
                    JSONObject skuDetail = this.GetSkuDetail( sku );
                    // Without product details the method returns without sending any message to
                    // Unity.
                    if ( skuDetail == null ) {
                    	return;
                    }
                                        
                    String priceString = null;
                    String priceCurrencyCodeString = null;
                    try {
                    	priceString = skuDetail.getString("price");
                    	priceCurrencyCodeString = skuDetail.getString("price_currency_code");
                    } catch (JSONException e) {
	                	SendMessageClass.SendMessage("GOOGLE_OnError", "Error1");
                        e.printStackTrace();
                    }
                    
					// Consuming the purchase lets the same product be bought again. API version 3
					// matches the other billing calls.
					final int errorCode = mService.consumePurchase(3, this.getPackageName(), purchaseToken);
					Log.d(LOGID, "ConsumeCode" + Integer.toString(errorCode));
					if (errorCode == BILLING_RESPONSE_RESULT_OK) {
	                    // The payload is five fields joined by "|||": sku, raw purchase JSON,
	                    // signature, price and currency code. A missing price field is sent as the
	                    // text "null".
	                    SendMessageClass.SendMessage("GOOGLE_OnComplete", sku +"|||"+purchaseData +"|||" + purchaseSignature + "|||" + priceString + "|||" + priceCurrencyCodeString);
					}
					else {
                        SendMessageClass.SendMessage("GOOGLE_OnError", "Error5");
                    }
                } catch (JSONException e) {
                	Log.d(LOGID, "Failed to parse purchase data.");
                    SendMessageClass.SendMessage("GOOGLE_OnError", "Error3");
                    e.printStackTrace();
                } catch (RemoteException e) {
                	SendMessageClass.SendMessage("GOOGLE_OnError", "Error4");
					e.printStackTrace();
				}
            }
            else {
            	SendMessageClass.SendMessage("GOOGLE_OnError", "Error5");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// etc
	public String GetPackageName() {
		return getApplicationContext().getPackageName();
	}
	
	/**
	 * The block count is cast to long before multiplying. For example, 1,000,000 blocks × 4096
	 * bytes = 4,096,000,000, which would overflow an int (max 2,147,483,647).
	 */
	public long GetDiskSpace(String path) {
		File filepath = new File(path);
	    StatFs stats = new StatFs(filepath.getAbsolutePath());
	    return (long)stats.getAvailableBlocks() * stats.getBlockSize();
	}

	/**
	 * UnbindService 호출
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // onServiceDisconnected sets mServiceConn to null, so unbinding is skipped after a
	    // disconnect or before any connection.
	    if (mService != null && mServiceConn != null) {
	        unbindService(mServiceConn);
	    }
	}
	
	void InitializeInAppBilling()
	{
        // The connection callbacks run asynchronously. Until onServiceConnected fires, mService
        // stays null, and billing calls made right after onCreate find no service.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOGID, "Billing service disconnected.");
                mServiceConn = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, 
                    IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, so only the Play Store billing
        // service is bound.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        Log.d(LOGID, "initialize google billing server complete");
	}
	
	/**
	 * Queries details for one in-app product. It returns the JSON entry whose productId equals
	 * sku. It returns null when the service is unbound, the remote call fails, RESPONSE_CODE is
	 * non-zero or no entry matches. Entries that fail to parse are skipped.
	 */
	JSONObject GetSkuDetail( String sku ) {
    	
        Bundle querySkus = null;
        
        if (mService == null) {
        	return null;
        }
        else {
            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add(sku);
            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = null;
            try {
            	skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            	Log.d(LOGID, "getSkuDetails() - success return Bundle");
            } catch(RemoteException e) {
            	e.printStackTrace();
            	Log.w(LOGID, "getSkuDetails() - fail!");
            	return null;
            }

            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.i(LOGID, "getSkuDetails() - \"RESPONSE_CODE\" return " + String.valueOf(response));
            if (response != 0) {
            	return null;
            }
            else {
	            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	            Log.i(LOGID, "getSkuDetails() - \"DETAILS_LIST\" return " + responseList.toString());
			
	            if ( responseList.size() != 0 ) {
		            for (String thisResponse : responseList) {
		                JSONObject object;
						try {
							object = new JSONObject(thisResponse);
			                String sku_id = object.getString("productId");
							Log.i(LOGID, object.toString());				
			                if (sku_id.equals(sku)) {
			                	return object;
			                }
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
	            }
	            return null;
            }
        }
        
	}
	
	/**
	 * Buys product pid, passing payload to the buy intent as the developer payload. If a copy is
	 * already owned, it is consumed and reported as complete instead, and no new purchase starts.
	 */
	public void PurchaseItem( String pid, String payload )
	{
		int response = -1;					
		Bundle buyIntentBundle = null;		
						
        Log.d(LOGID, "PurchaseItem");
        String continuationToken = null;
        // Pages through owned purchases. Each response may carry INAPP_CONTINUATION_TOKEN for the
        // next page, and an empty or absent token ends the loop.
        do {
    		Bundle ownedItems = null;    		
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
			} catch (RemoteException e1) {
			}

    		if (ownedItems == null) {
    			break;
    		}

    		int ownedResponse = ownedItems.getInt("RESPONSE_CODE");
    		if (ownedResponse == BILLING_RESPONSE_RESULT_OK &&
    				ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
    				ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") &&
    				ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
    		{
        		//consume 가능한 상성 중 pid와 일치하는 상품이 있다면 사용하도록 하겠습니다
    			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    			ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    			ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
   			
    			// The three lists are parallel: index i refers to the same purchase in each.
    			for (int i = 0; i < purchaseDataList.size(); ++i) {
    				String purchaseData = purchaseDataList.get(i);
    				String signature = signatureList.get(i);
    				String sku = ownedSkus.get(i);
    				
    				if (sku.equals(pid)) 
    				{
    	                JSONObject skuDetail = this.GetSkuDetail( pid );
    	                if ( skuDetail == null ) {
    	                	// This break ends only the scan of the current page. The loop still
    	                	// fetches the next page if a continuation token exists, then falls
    	                	// through to a new purchase request.
    	                	break; // 그냥 새로운 요청으로
    	                }

    	                String priceString = null;
    	                String priceCurrencyCodeString = null;
    	                try {
    	                	priceString = skuDetail.getString("price");
    	                	priceCurrencyCodeString = skuDetail.getString("price_currency_code");
    	                } catch (JSONException e) {
    	                	e.printStackTrace();
    	                }	                    
    	                
    	                JSONObject o = null;
    					try {
    						o = new JSONObject(purchaseData);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    	                if ( o != null )
    	                {
    	                    String purchaseToken = o.optString("purchaseToken");
    	                    try {
    							ownedResponse = mService.consumePurchase(3, getPackageName(), purchaseToken);
    							Log.d(LOGID, "ConsumeCode" + Integer.toString(ownedResponse));
    							if (ownedResponse == BILLING_RESPONSE_RESULT_OK) {
    								SendMessageClass.SendMessage("GOOGLE_OnComplete", sku +"|||"+purchaseData +"|||" + signature + "|||" + priceString + "|||" + priceCurrencyCodeString);
    								return;
    							}
    							else {
    								SendMessageClass.SendMessage("GOOGLE_OnError", "Error5");
    								return;
    							}							
    						} catch (RemoteException e) {
    							e.printStackTrace();
    						}    	                    
    	                }						
    	                // Reached when the purchase JSON cannot be parsed or the consume call
    	                // throws. Scanning of this page stops.
    	                break;
    				}					
    			}
    			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
    		}
    		else {
    			break;
    		}
        } while (continuationToken != null && continuationToken.length() > 0);		        
						
		Log.d(LOGID, "PurchaseItem2");
		try {
			// No owned copy was consumed, so a new purchase is requested.
			buyIntentBundle = mService.getBuyIntent(3, getPackageName(), pid, "inapp", payload);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		
		if (buyIntentBundle == null ||
				response != BILLING_RESPONSE_RESULT_OK) {
			Log.d(LOGID, "Error." + Integer.toString(response));
		    SendMessageClass.SendMessage("GOOGLE_OnError", "Error1");
            return;
		}

		PendingIntent pendingIntent = null;
		pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	
		if (pendingIntent == null) {
	        SendMessageClass.SendMessage("GOOGLE_OnError", "Error2");
	        return;
        }
		else {
	    	// Process buying action
			try {
				// The result arrives in onActivityResult under request code 1299.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 
			        1299, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
			
			// Tells Unity the purchase flow has been started. The final outcome comes later from
			// onActivityResult.
			SendMessageClass.SendMessage("GOOGLE_OnProcess", "-");
		}
        return;
	}
}
