package com.welsatix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.iab.utils.IabHelper;
import com.android.iab.utils.IabResult;
import com.android.iab.utils.Inventory;
import com.android.iab.utils.Purchase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Wrapper around IabHelper for in-app billing. Results are reported through an IABResultHandler.
 */
public class IABProxy
{
    // debug tag, for logging
    private static final String TAG = "IAB";

    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;
    private boolean m_isInited;              // 重复初始化防护

    // The helper object
    private IabHelper mHelper;

    // 是否正在执行购买
    private boolean     m_isPurchaseLaunched;
    private IABResultHandler mResultHandler;   // purchase结果监听器
    private String      base64EncodedPublicKey = "";

    private static String SKU_noconsume = "";
    private static String SKU_consume = "";

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            log("Query inventory finished!");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure())
            {
                loge("Query inventory failed:" + result);
                return;
            }

            log("Query inventory successful!");

            // Consumable items are consumed, everything else is reported to the handler directly.
            List<Purchase> purchaseList = inventory.getAllPurchasePub();
            
            StringBuilder sb = new StringBuilder();
            for (Purchase p : purchaseList)
            {
                boolean isGas = p.getItemType().equals("inapp");

                if (!isGas)
                {
                	sb.append("left sub:");
                	sb.append(p.getPackageName());
                	sb.append(" order id:");
                	sb.append(p.getOrderId());
                	
                	mResultHandler.IABResult_ConsumeAsync(true, p.getOriginalJson());
                }
                else
                {
                	sb.append("left gas:");
                	sb.append(p.getPackageName());
                	sb.append(" order id:");
                	sb.append(p.getOrderId());
                	
                	try
                	{
                		mHelper.consumeAsync(p, mConsumeFinishedListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException e)
                    {
						e.printStackTrace();
						logex(e);
                    }
                }
            }
            
            log("inventory:" + sb.toString());
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	m_isPurchaseLaunched = false;
        	
            log("Purchase finished:" + result + ", purchase:" + purchase);

            if (result.isFailure())
            {
                loge("Purchase failed:" + result);
                return;
            }

            if (!verifyDeveloperPayload(purchase))
            {
                loge("Purchasing.Authenticity verification failed!");
                return;
            }

            log("Purchase successful!");

            boolean isGas = purchase.getItemType().equals("inapp");
            if (isGas)
            {
                log("Purchase is gas. try gas consumption!");
                
                try
                {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                	e.printStackTrace();
                	logex(e);
                }
            }
            else
            {
                log("Purchase is premium upgrade!");
                mResultHandler.IABResult_ConsumeAsync(true, purchase.getOriginalJson());
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
        	m_isPurchaseLaunched = false;
        	
            log("ConsumptionFinished. Purchase:" + purchase + ", result:" + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            boolean isSuccess = result.isSuccess();
            if (isSuccess == false)
            {
                loge("error consuming:" + result);
            }
            else
            {
                log("Consumption Successful.Provisioning.");

                String jsonPurchase = purchase.getOriginalJson();
                log(jsonPurchase);
                mResultHandler.IABResult_ConsumeAsync(isSuccess, jsonPurchase);
            }
        }
    };

    /* publicKeyBase64 is the application's public key, used by the helper to verify purchase signatures.
     */
    public void Init(Activity activity, IABResultHandler handler, String publicKeyBase64)
    {
    	if (m_isInited)
    		return;
    	
    	m_isInited = true;
    	
    	LogToFile.SaveLogMark = true;
    	m_isPurchaseLaunched = false;
        mResultHandler = handler;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(activity.getApplicationContext(), publicKeyBase64);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                log("IAB Setup Finished!");

                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    log("IAB Setup failed:" + result);
                    mResultHandler.IABResult_SetupHandler(false);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                log("IAP Setup Success !");
                
                try
                {
                    mHelper.queryInventoryAsync(mGotInventoryFinishedListener);
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                	e.printStackTrace();
					logex(e);
                }
                
                mResultHandler.IABResult_SetupHandler(true);
            }
        });
    }

    // Starts the purchase flow for the given item
    public boolean Pay(String payItemId, Activity activity, String extraData)
    {
        log("Startpay pid:" + payItemId + " payload:" + extraData);

        try
        {
        	mHelper.launchPurchaseFlow(activity, payItemId, RC_REQUEST, mPurchaseFinishedListener, extraData);
			return true;
        }
        catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			logex(e);
		}
        catch (Exception e)
        {
            e.printStackTrace();
            logex(e);
        }
        
        return false;
    }

    /**
     * Verifies the developer payload of a purchase. Currently every purchase is accepted.
     * @param p
     */
    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.getDeveloperPayload();

        return true;
    }

    // Passes activity results on to the helper
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("HandleActivityResult rc:" + requestCode);
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void billingServiceCheck(Context context)
    {
    }

    public void ResetPaymentMark()
    {
        m_isPurchaseLaunched = false;
    }

    public void Destroy()
    {
        if (mHelper != null)
        {
            try
            {
                mHelper.dispose();
            }
            catch (IabHelper.IabAsyncInProgressException e)
            {
				e.printStackTrace();
            }
        }
        mHelper = null;
    }

    /***************************/
    /***** logging utils *******/
    /***************************/
    private void log(String msg)
    {
        Log.i(TAG, msg);
        
        if (LogToFile.SaveLogMark)
        	LogToFile.Write(msg);
    }

    private void loge(String msg)
    {
        Log.e(TAG, msg);
        
        if (LogToFile.SaveLogMark)
        	LogToFile.Write(msg);
    }
    
    private void logex(Exception ex)
    {
    	if (LogToFile.SaveLogMark)
    	{
	    	StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			LogToFile.Write(writer.toString());
    	}            	
    }
}
