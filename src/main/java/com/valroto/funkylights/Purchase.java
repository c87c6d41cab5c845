/*
 * Runs a purchase screen that binds to the in-app billing service and starts a buy flow for one of
 * four products when a button is clicked. Completed purchases are recorded in the private
 * "purchases" preferences file. Each buy click puts a fresh random nonce in payloadNonce and sends
 * it as the developer payload, and onActivityResult accepts a result only if its payload matches
 * that nonce. The request code passed to startIntentSenderForResult selects the save path: 1001
 * unlock, 1002 ad-free, 1003 hints, 1004 all. Unlocking also rewrites the five stored level
 * strings, turning each "0" spot into "10", and resultIntent collects extras that tell a calling
 * activity what changed.
 */
package com.valroto.funkylights;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONObject;

/** Handles the screen that explains benefits that can be purchased. **/
public class Purchase extends Activity {
	/**
	 * Set when the service connects and cleared when it disconnects. Every click branch checks it
	 * for null first, so a click before binding finishes only shows the unsupported toast.
	 */
	private IInAppBillingService billingService;
	/**
	 * Source of the nonces: 130 random bits written in base 32 give a string of at most 26
	 * characters.
	 */
	private final SecureRandom random = new SecureRandom();
	/**
	 * Holds the nonce of the latest buy click or restore step. It is compared with returned
	 * developer payloads and is also the value written under each saved purchase key, so a stored
	 * value is whatever nonce was current at save time.
	 */
	private String payloadNonce;
	
	/**
	 * Back button label, switched to the purchase_back_ok text after a successful purchase or
	 * restore.
	 */
	private TextView backButtonText;
	/**
	 * Non-null only when onCreate found a calling activity. Every setResult call checks it first,
	 * so a screen opened with plain startActivity returns no extras.
	 */
	private Intent resultIntent;
	
	/** Service connection to the Google Play billing server. **/
	private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder, so later calls in onClickPurchase reach the bound
            // service.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Clearing the reference sends later clicks to the unsupported branch instead of the
        	// lost binder.
        	billingService = null;
        }
    };
    
    /** Save a purchase of the ad-free version. **/
    private void saveAdFreePurchase()
	{
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later reads in the same process already see the key.
		getSharedPreferences(getString(R.string.purchases), MODE_PRIVATE)
			.edit()
			.putString(getString(R.string.purchases_adfree), payloadNonce)
			.apply();
	}
    
    /** Display a toast message. **/
    private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}
    
    /** Save a purchase of all premium features. **/
    private void saveAllPurchases()
	{
		// save overall purchase
		getSharedPreferences(getString(R.string.purchases), MODE_PRIVATE)
			.edit()
			.putString(getString(R.string.purchases_all), payloadNonce)
			.apply();
		// redundantly save each purchase
    	saveAdFreePurchase();
		// All four keys end up holding the same nonce, because payloadNonce does not change during
		// this method.
		saveHintsPurchase();
		// Runs last, so a full purchase has the same level rewrite and refresh_levels_cache side
		// effect as buying the unlock alone.
		unlockLevels();
	}
    
    /** See if a string contains valid level data. **/
    private boolean isValidLevelData(String string) {
		// Stays false unless the string has exactly twenty spots and each one parses to 0, 10 or
		// 11.
		boolean converted;
		
		// The outer catch covers a null input, where split throws, and reports it as invalid.
		try {
			// if the split fails, the data was not valid
			String[] splitString = string.split(";");
			
			// For example, "0;10;11" splits into 3 pieces and fails here. A 20-piece string
			// containing "5" gets past this check but counts only 19 valid spots. split drops
			// trailing empty pieces, so a final ";" does not add a spot.
			if (splitString.length == 20) {
				// count the spots that hold 0, 10 or 11
				int validSpots = 0;
				for (String spotString : splitString) {
					try {
						// A piece such as "" or "a" makes Integer.valueOf throw
						// NumberFormatException. The inner catch skips that spot, so the count
						// falls short of 20.
						if (Integer.valueOf(spotString) == 0 || Integer.valueOf(spotString) == 10 || Integer.valueOf(spotString) == 11) {
							++validSpots;
						}
					}
					catch(Exception e) {
						// number conversion exception means the spot is not valid
						e.printStackTrace();
					}
				}
				converted = validSpots == 20;
			}
			else {
				converted = false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// means the data was not valid
			converted = false;
		}
		
		return converted;
	}
    
    /** Save a purchase of hint features. **/
    private void saveHintsPurchase()
	{
		getSharedPreferences(getString(R.string.purchases), MODE_PRIVATE)
			.edit()
			.putString(getString(R.string.purchases_hints), payloadNonce)
			.apply();
	}
    
    /** Track a purchase type in analytics. **/
    private void trackPurchase(String purchase)
	{
		FunkyLights.getTracker().send(new HitBuilders.EventBuilder().setCategory("PURCHASE_BUTTON").setAction(purchase).build());
	}
    
    /** Unlock all of the levels. **/
	private void unlockLevels()
	{
		// this first part following this comment is a safety check to make sure the level data is valid before saving it everywhere
		
		// load the default levels and the levels we are trying to unlock
		String[] levelStrings = new String[5];
		// Each part is read from the "levels" file with a resource default. Part 1 defaults to
		// default_levels_1 and parts 2 to 5 all default to default_levels_2.
		SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.levels), MODE_PRIVATE);
		levelStrings[0] = sharedPreferences.getString(getResources().getString(R.string.levels_part_1), getResources().getString(R.string.default_levels_1));
		levelStrings[1] = sharedPreferences.getString(getResources().getString(R.string.levels_part_2), getResources().getString(R.string.default_levels_2));
		levelStrings[2] = sharedPreferences.getString(getResources().getString(R.string.levels_part_3), getResources().getString(R.string.default_levels_2));
		levelStrings[3] = sharedPreferences.getString(getResources().getString(R.string.levels_part_4), getResources().getString(R.string.default_levels_2));
		levelStrings[4] = sharedPreferences.getString(getResources().getString(R.string.levels_part_5), getResources().getString(R.string.default_levels_2));
		
		// track how many of the string resources have valid level data
		int validStrings = 0;
		
		// loop through to see if the level data is valid
		for (String levelDataString : levelStrings) {
			// All five parts must pass. If any fails, the rewrite and cache-refresh extra are
			// skipped, but the purchases_unlock key below is still saved.
			if (isValidLevelData(levelDataString)) {
				++validStrings;
			}
		}
		
		// code executes here if all of the levels need to be unlocked because the data is valid
		if(validStrings == 5) {
			// change all levels data to be unlocked
			for (int part = 0; part < levelStrings.length; ++part) {
				// Rebuilds one part spot by spot. For example, "0;11;0" becomes "10;11;10": only
				// exact "0" spots change, and separators go between spots, so no trailing ";" is
				// added.
				StringBuilder newLevelData = new StringBuilder();
				
				// parse out each spot in the level string
				String[] spotStringArray = levelStrings[part].split(";");
				
				// change all lock spots to unlock spots
				for (int index = 0; index < spotStringArray.length; ++index) {
					if (spotStringArray[index].equals("0")) {
						newLevelData.append("10");
					}
					else {
						newLevelData.append(spotStringArray[index]);
					}
					// add a splitter between spots
					if (index < spotStringArray.length - 1) {
						newLevelData.append(";");
					}
				}
				
				// add the altered level string to the array that will be saved
				levelStrings[part] = newLevelData.toString();
			}
			
			// save all the levels with the changed data to all the string resources
			sharedPreferences.edit().putString(getResources().getString(R.string.levels_part_1), levelStrings[0]).apply();
			// Each part is written through its own editor with apply(), in order from part 1 to
			// part 5.
			sharedPreferences.edit().putString(getResources().getString(R.string.levels_part_2), levelStrings[1]).apply();
			sharedPreferences.edit().putString(getResources().getString(R.string.levels_part_3), levelStrings[2]).apply();
			sharedPreferences.edit().putString(getResources().getString(R.string.levels_part_4), levelStrings[3]).apply();
			sharedPreferences.edit().putString(getResources().getString(R.string.levels_part_5), levelStrings[4]).apply();
			
			// force the saved levels in memory to be refreshed
			if (resultIntent != null) {
				// Adds to the same resultIntent that may also carry "result", so the caller can
				// receive both extras.
				setResult(RESULT_OK, resultIntent.putExtra("refresh_levels_cache", 1));
			}
		}
		
		// Runs whether or not the levels were rewritten and records purchases_unlock with the
		// current nonce.
		getSharedPreferences(getString(R.string.purchases), MODE_PRIVATE)
			.edit()
			.putString(getString(R.string.purchases_unlock), payloadNonce)
			.apply();
	}
	
	/** Handle results from the billing service. **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With null data no request-code branch runs, so no toast is shown.
		if (data != null) {
			// Request code 1001 comes from the tv_unlock click.
			if (requestCode == 1001) {
	        	// If this extra is missing or malformed, or the JSON lacks developerPayload, an
	        	// exception is thrown and the catch reports the purchase as cancelled.
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            if (resultCode == RESULT_OK) {
	            	try {
	            		JSONObject purchaseJson = new JSONObject(purchaseData);
	            		
	            		// check developer payload to make sure we initiated this purchase
	            		if (purchaseJson.getString("developerPayload").equals(payloadNonce)) {
			            	// Sets no "result" extra. Only the refresh_levels_cache extra from
			            	// unlockLevels can reach the caller.
			            	unlockLevels();
			            	backButtonText.setText(getResources().getString(R.string.purchase_back_ok));
	            			showToast(getResources().getString(R.string.toast_purchase_good));
		            	}
	            		else {
	            			showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		}
	            	}
	            	catch (Exception e) {
	            		showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		e.printStackTrace();
	            	}
	            }
	            else {
	            	showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            }
	        }
			
			// These are separate ifs, but each request code is distinct, so at most one branch
			// runs per result.
			if (requestCode == 1002) {
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            if (resultCode == RESULT_OK) {
	            	try {
	            		JSONObject purchaseJson = new JSONObject(purchaseData);
	            		
	            		// check developer payload to make sure we initiated this purchase
	            		if (purchaseJson.getString("developerPayload").equals(payloadNonce)) {
		            		saveAdFreePurchase();
				            if (resultIntent != null) {
		            			// Codes for the "result" extra: 1 ad-free, 2 hints, 3 all. The
		            			// restore branch uses the same codes.
		            			setResult(RESULT_OK, resultIntent.putExtra("result", 1));
		    		        }
			            	backButtonText.setText(getResources().getString(R.string.purchase_back_ok));
			            	showToast(getResources().getString(R.string.toast_purchase_good));
		            	}
		            	else {
		            		showToast(getResources().getString(R.string.toast_purchase_cancelled));
		            	}
	            	}
	            	catch (Exception e) {
	            		showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		e.printStackTrace();
	            	}
	            }
	            else {
	            	showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            }
	        }
			
			if (requestCode == 1003) {
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            if (resultCode == RESULT_OK) {
	            	try {
	            		JSONObject purchaseJson = new JSONObject(purchaseData);
	            		
	            		// check developer payload to make sure we initiated this purchase
	            		if (purchaseJson.getString("developerPayload").equals(payloadNonce)) {
			            	saveHintsPurchase();
			            	if (resultIntent != null) {
		            			// Code 2 marks the hints purchase for the caller.
		            			setResult(RESULT_OK, resultIntent.putExtra("result", 2));
		    		        }
			            	backButtonText.setText(getResources().getString(R.string.purchase_back_ok));
			            	showToast(getResources().getString(R.string.toast_purchase_good));
		            	}
	            		else {
	            			showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		}
	            	}
	            	catch (Exception e) {
	            		showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		e.printStackTrace();
	            	}
	            }
	            else {
	            	showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            }
	        }
			
			if (requestCode == 1004) {
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            if (resultCode == RESULT_OK) {
	            	try {
	            		JSONObject purchaseJson = new JSONObject(purchaseData);
	            		
	            		// check developer payload to make sure we initiated this purchase
	            		if (purchaseJson.getString("developerPayload").equals(payloadNonce)) {
	            			saveAllPurchases();
			            	if (resultIntent != null) {
		            			// Code 3 marks the full purchase; saveAllPurchases has already
		            			// written every individual key.
		            			setResult(RESULT_OK, resultIntent.putExtra("result", 3));
		    		        }
			            	backButtonText.setText(getResources().getString(R.string.purchase_back_ok));
			            	showToast(getResources().getString(R.string.toast_purchase_good));
		            	}
	            		else {
	            			showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		}
	            	}
	            	catch (Exception e) {
	            		showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            		e.printStackTrace();
	            	}
	            }
	            else {
	            	showToast(getResources().getString(R.string.toast_purchase_cancelled));
	            }
	        }
		}
    }
	
	/** Return to the activity that opened the screen. **/
    @Override
	public void onBackPressed() {
		// The result set earlier is delivered when the activity finishes; the default
		// super.onBackPressed also finishes the activity.
		finish();
        super.onBackPressed();
	}
    
    /** Handle clicks to the purchase buttons. **/
    public void onClickPurchase(View view)
	{
		// Each buy case follows the same steps: check the binding, check isBillingSupported, make
		// a new nonce, request a buy intent for its product id, then either launch it with the
		// case's request code or show a toast chosen by RESPONSE_CODE.
		switch(view.getId()) {
			case R.id.tv_remove:
				try {
					if (billingService != null) {
						// Any response other than 0 shows the unsupported toast, and no nonce is
						// made.
						int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
						if (response == 0) {
							// A new nonce per click means the result must carry this exact value.
							// A second click before the first result arrives replaces it, so the
							// first result then fails the payload check.
							payloadNonce = new BigInteger(130, random).toString(32);
							Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "funkylights_adfree", "inapp", payloadNonce);
							
							// Code 0 launches the flow, 7 shows the owned toast, 1 shows the
							// cancelled toast, and any other code shows the generic purchase
							// toast.
							if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								if (pendingIntent != null) {
									// Request code 1002 sends the result to the ad-free branch of
									// onActivityResult. The three zeros set no flag mask, flag
									// values or extra flags.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), 0, 0, 0);
								}
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
								showToast(getResources().getString(R.string.toast_purchase_owned));
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 1) {
								showToast(getResources().getString(R.string.toast_purchase_cancelled));
							}
							else {
								showToast(getResources().getString(R.string.toast_purchase));
							}
							// Sent whenever billing is supported, whatever RESPONSE_CODE was, but
							// not when the service is unbound or billing is unsupported.
							trackPurchase("REMOVE_ADS");
						}
            			else {
            				showToast(getResources().getString(R.string.toast_purchase_unsupported));
            			}
					}
            		else {
            			showToast(getResources().getString(R.string.toast_purchase_unsupported));
            		}
				}
				catch (Exception e) {
					// Failures are only logged, and no toast is shown.
					e.printStackTrace();
				}
			break;
			
			case R.id.tv_unlock:
				try {
					if (billingService != null) {
						int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
						if (response == 0) {
							payloadNonce = new BigInteger(130, random).toString(32);
							Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "funkylights_unlock", "inapp", payloadNonce);
							
							if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								if (pendingIntent != null) {
									// Request code 1001 sends the result to the unlock branch.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
								}
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
								showToast(getResources().getString(R.string.toast_purchase_owned));
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 1) {
								showToast(getResources().getString(R.string.toast_purchase_cancelled));
							}
							else {
								showToast(getResources().getString(R.string.toast_purchase));
							}
							trackPurchase("UNLOCK_ALL_LEVELS");
						}
            			else {
            				showToast(getResources().getString(R.string.toast_purchase_unsupported));
            			}
					}
            		else {
            			showToast(getResources().getString(R.string.toast_purchase_unsupported));
            		}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			break;
			
			case R.id.tv_hints:
				try {
					if (billingService != null) {
						int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
						if (response == 0) {
							payloadNonce = new BigInteger(130, random).toString(32);
							Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "funkylights_hints", "inapp", payloadNonce);
							
							if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								if (pendingIntent != null) {
									// Request code 1003 sends the result to the hints branch.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 1003, new Intent(), 0, 0, 0);
								}
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
								showToast(getResources().getString(R.string.toast_purchase_owned));
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 1) {
								showToast(getResources().getString(R.string.toast_purchase_cancelled));
							}
							else {
								showToast(getResources().getString(R.string.toast_purchase));
							}
							trackPurchase("GET_HINTS");
						}
            			else {
            				showToast(getResources().getString(R.string.toast_purchase_unsupported));
            			}
					}
					else {
						showToast(getResources().getString(R.string.toast_purchase_unsupported));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			break;
			
			case R.id.tv_all:
				try {
					if (billingService != null) {
						int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
						if (response == 0) {
							payloadNonce = new BigInteger(130, random).toString(32);
							Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "funkylights_all", "inapp", payloadNonce);
							
							if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								if (pendingIntent != null) {
									// Request code 1004 sends the result to the full-purchase
									// branch.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 1004, new Intent(), 0, 0, 0);
								}
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
								showToast(getResources().getString(R.string.toast_purchase_owned));
							}
							else if (buyIntentBundle.getInt("RESPONSE_CODE") == 1) {
								showToast(getResources().getString(R.string.toast_purchase_cancelled));
							}
							else {
								showToast(getResources().getString(R.string.toast_purchase));
							}
							trackPurchase("GET_ALL");
						}
            			else {
            				showToast(getResources().getString(R.string.toast_purchase_unsupported));
            			}
					}
            		else {
            			showToast(getResources().getString(R.string.toast_purchase_unsupported));
            		}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			break;
			
			case R.id.tv_restore:
				try {
					if (billingService != null) {
						int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
						if (response == 0) {
							// Makes one getPurchases call with a null continuation token. No
							// payload check applies, since these items come from the owned list
							// rather than a buy flow.
							Bundle ownedItemsBundle = billingService.getPurchases(3, getPackageName(), "inapp", null);
							
							if (ownedItemsBundle.getInt("RESPONSE_CODE") == 0) {
								// Each entry is compared as a whole string with the four product
								// ids used by the buy cases.
								ArrayList<String> dataList = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								
								// check to make sure we have some kind of data
								if (dataList != null && dataList.size() != 0) {
									// These flags pick the single "result" code returned after the
									// loop.
									boolean allPurchase = false;
									boolean adFreePurchase = false;
									boolean hintsPurchase = false;
									for (int index = 0; index < dataList.size(); ++index) {
										if (dataList.get(index).equals("funkylights_unlock")) {
											// Each matched item gets a new nonce before it is
											// saved, so stored values differ from item to item.
											payloadNonce = new BigInteger(130, random).toString(32);
											unlockLevels();
										}
										else if (dataList.get(index).equals("funkylights_adfree")) {
											payloadNonce = new BigInteger(130, random).toString(32);
											adFreePurchase = true;
											saveAdFreePurchase();
										}
										else if (dataList.get(index).equals("funkylights_hints")) {
											payloadNonce = new BigInteger(130, random).toString(32);
											hintsPurchase = true;
											saveHintsPurchase();
										}
										else if (dataList.get(index).equals("funkylights_all")) {
											payloadNonce = new BigInteger(130, random).toString(32);
											allPurchase = true;
											saveAllPurchases();
										}
									}
									
									// For example, owning ad-free and hints without "all" returns
									// 3, the same as owning "all". Hints alone returns 2 and
									// ad-free alone returns 1. Owning only the unlock sets no
									// "result", though unlockLevels may add refresh_levels_cache.
									if (allPurchase || (adFreePurchase && hintsPurchase)) {
										if (resultIntent != null) {
			            					setResult(RESULT_OK, resultIntent.putExtra("result", 3));
			    		        		}
									}
									else if (hintsPurchase) {
										if (resultIntent != null) {
			            					setResult(RESULT_OK, resultIntent.putExtra("result", 2));
			    		        		}
									}
									else if (adFreePurchase) {
										if (resultIntent != null) {
			            					setResult(RESULT_OK, resultIntent.putExtra("result", 1));
			    		        		}
									}
											
									// Runs for any non-empty list, even if no entry matched a
									// known product id.
									backButtonText.setText(getResources().getString(R.string.purchase_back_ok));
            						showToast(getResources().getString(R.string.toast_purchase_restore));
								}
								else {
									// Reached when the list is null or empty.
									showToast(getResources().getString(R.string.toast_purchase_no));
								}
							}
							else {
								showToast(getResources().getString(R.string.toast_purchase));
							}
							// Tracked whenever billing is supported, whether or not anything was
							// restored.
							trackPurchase("RESTORE_PURCHASES");
						}
            			else {
            				showToast(getResources().getString(R.string.toast_purchase_unsupported));
            			}
					}
            		else {
            			showToast(getResources().getString(R.string.toast_purchase_unsupported));
            		}
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			break;
			
			case R.id.tv_back:
				// finish() runs here and again inside onBackPressed before the super call.
				finish();
				onBackPressed();
			break;
		}
	}
    
    /** Override for when the activity starts. **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set main layout to purchase
		setContentView(R.layout.activity_purchase);
		
		// set up the billing server connection
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind intent to the store package and makes it explicit, which
        // bindService requires for service intents.
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
		
		backButtonText = findViewById(R.id.back_button); 
		
		// if the activity was called for a result, prepare the intent
        if (getCallingActivity() != null) {
        	// getCallingActivity is non-null only when the screen was started for a result, so
        	// only then can setResult extras reach the caller.
        	resultIntent = new Intent();
        }
	}
	
	/** Override for when the activity exits. **/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the same connection object that onCreate bound.
		unbindService(billingConnection);
	}
}
