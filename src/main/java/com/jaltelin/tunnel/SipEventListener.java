/*
 * Reacts to SIP manager lifecycle and registration callbacks and keeps VippieApplication in step.
 * Opening triggers account registration if needed, while readiness and closing toggle the
 * calls-state holder. Each registration result either records success or drives the retry logic.
 * On a failed result with internet, the SIP manager is closed, and then either a delayed what 1
 * message is posted to uiHandler or the manager is reopened and registered at once. Registration
 * notifications go out on readiness, on registration start, and whenever state differs from code.
 */
package com.jaltelin.tunnel;

import com.jaltelin.tunnel.activation.ActivationEvent;
import com.jaltelin.tunnel.util.RegistrationNotifier;
import com.jalvatra.sip.CallsStateException;
import com.jalvatra.sip.SipManager;
import com.jalvatra.sip.SipManagerException;
import com.jalvatra.sip.SipManagerListener;
import com.jalvatra.util.Logger;

final class SipEventListener implements SipManagerListener
{
    public final void onOpen(SipManager sipmanager)
    {
        Logger.verbose("SipManager.onOpen");
        // Registers only when not already registered, so reopening a registered manager sends no
        // duplicate register.
        if(!sipmanager.isRegistered())
        	sipmanager.getAccount().register();
    }

    public final void onReady()
    {
    	Logger.info("VippieApplication sipManager ready");
    	
    	try {
			// setReady comes before refresh. If refresh throws, the error is only logged and the
			// holder stays ready.
			VippieApplication.sipCallsManagerStateHolder.setReady(true);
			VippieApplication.sipCallsManagerStateHolder.refresh();
		} catch (CallsStateException e) {
			Logger.error("VippieApplication sipCallsManagerStateHolder refresh error: " + e);
		}
		
    	// Registration here depends on shouldRegister, but the notification below is sent either
    	// way.
    	if (VippieApplication.shouldRegister()) {
    		Logger.info("VippieApplication handleSipManagerRegister");
    		VippieApplication.handleSipManagerRegister();
    	}
    	
		RegistrationNotifier.notifyRegistration(VippieApplication.context);
    }

    public final void onClose()
    {
        Logger.error("SipManager.onClose");
        // Reverses the setReady(true) made in onReady, so the holder is not ready while the
        // manager is closed.
        VippieApplication.sipCallsManagerStateHolder.setReady(false);
    }

    public final void onRegistrationStarted()
    {
    	Logger.debug("SipManager.onRegistrationStarted()");
    	RegistrationNotifier.notifyRegistration(VippieApplication.context);
    }

    public final void onRegistrationResult(int code, int state, String args[])
    {
        switch(code)
        {
        // Code 0 and every code other than 200 land here. The code != 0 check makes 0 do nothing
        // but the final notification check.
        case 0:
        default:
        	if(code != 0)
            {
                boolean hasInternet = VippieApplication.hasInternet();
                Logger.info(String.format("AutoReregister enabled: %b internet: %b invalidRegAttempts: %d",
                    VippieApplication.autoReregister, hasInternet, VippieApplication.invalidRegAttempts));
                // With connectivity, the SIP manager is closed. With auto re-register the delayed
                // retry below reopens it and registers, so the backoff holds; without it, it is
                // reopened and registered at once: an open failure is only logged and register
                // still runs.
                if(hasInternet)
                {
                	VippieApplication.getServices().refresh();
                	SipManager sipManager = VippieApplication.getSipManager();
                    sipManager.close();
                    if(!VippieApplication.autoReregister)
                    {
                        try{
                        	sipManager.open();
                        }catch(SipManagerException ex){
                        	Logger.info("VippieApplication.onRegistrationResult Problem with open sipManager", ex);
                        }
                        VippieApplication.register();
                    }
                }
                // invalidRegAttempts is raised on each failure handled here. For example, the
                // third failure makes it 3 and the retry is posted after 5000 ms; the sixth makes
                // it 6, which is over 5, so the retry waits 30000 ms. UiMessageHandler treats what
                // 1 as a postponed register.
                if(VippieApplication.autoReregister && hasInternet)
                {
                    VippieApplication.invalidRegAttempts++;
                    int delay = 30000;
                    if(VippieApplication.invalidRegAttempts <= 5)
                        delay = 5000;
                    Logger.info("Next registration attempt after: " + delay);
                    VippieApplication.uiHandler.sendEmptyMessageDelayed(1, delay);
                } else
                {
                    // Without internet or without auto re-register, any pending delayed register
                    // is dropped so an old retry cannot fire.
                    VippieApplication.uiHandler.removeMessages(1);
                }
            }
            break;

        // Success first removes any pending retry so no extra register runs. It then tells the
        // application and the activation handler (ON_SIP_REGISTRATION) and refreshes services.
        case 200: 
            VippieApplication.markRegistered();
            VippieApplication.uiHandler.removeMessages(1);
            VippieApplication.onSipRegistered();
            VippieApplication.getServices().getActivationHandler().onActivationEvent(ActivationEvent.ON_SIP_REGISTRATION);
            VippieApplication.getServices().refresh();
            break;
        }
        // No notification is sent here when state equals code.
        if(state != code)
        	RegistrationNotifier.notifyRegistration(VippieApplication.context);
    }
}
