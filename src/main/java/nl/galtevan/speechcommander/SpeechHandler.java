package nl.galtevan.speechcommander;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.youtube.player.YouTubeIntents;

/**
 * Speech Handler is a static class used to process and manage speech requests made by the 
 * user and the servers response to these requests. Its purpose is to separate the logic from
 * the UI so they no longer depend on each other. It is responsible for analyzing all requests 
 * after speech is processed by google, and either performing an action or a supplying a 
 * SpeechHelper object contain speech requesting for further details.<br>
 * Speech Handler uses a listener ( SpeechHandlerListener ) to signal when the request data is 
 * ready to be processed. This is handled asynchronous on a background thread. After the resultData
 * has been obtained the appropriate getResultX() method should be used to retrieve the data 
 * from the handler.<br><br>
 * If a result from the handler is received for commands SpeechHelper obects will also have their
 * Language property set, if necessary as Speech Handler is also responsible for switching
 * languages based on a users speech input.
 * */
public class SpeechHandler {
    /**Result data type code indicating the returned data is a TTS String*/
    public static final int RESULT_DATA_TTS = 3;
    /**Result data type code indicating the returned data is a string */
    public static final int RESULT_DATA_TEXT = 4;
    /**Result data type code indicating the returned data is a SpeechHelper object */
    public static final int RESULT_DATA_SPEECHHELPER = 2; 
    /**Result data type code indicating the returned data is a Intent object */
    public static final int RESULT_DATA_INTENT = 1;
    
    /**Result action code indicating that the calling activity needs to close */
    public static final int RESULT_ACTION_CLOSE = 1;
    /**Result action code indicating that the calling activity needs to start a new request */
    public static final int RESULT_ACTION_NEW_REQUEST = 2;
    /**Result action code indicating that the calling activity needs to start a repeated request */
    public static final int RESULT_ACTION_REPEAT_REQUEST = 3;
    /**Result action code indicating that the calling activity needs to start a new intent */
    public static final int RESULT_ACTION_OPEN_INTENT = 4;
    /**Result action code indicating that the calling activity needs to finish the request */
    public static final int RESULT_ACTION_FINISH = 5;

    /**Speech handler status code indicating that the handler is currently idle.*/
    public static final int STATUS_IDLE = 1;  
    /**Speech handler status code indicating that the handler is currently processing a request. */
    public static final int STATUS_PROCESSING = 2;
    /**Speech handler status code indicating that the handler has compleated the request, 
     * and result data is ready for consumption */
    public static final int STATUS_RESULT = 3; 
    
    private static ProcessSpeechTask processSpeechTask; // current processing task
    private static int processStatus = STATUS_IDLE; // current status
    private static SpeechHandlerListener speechHandlerListener;  // current listener
    /**
     * Keyed by the RESULT_DATA constants. Entries stay until reset() clears them, so a later
     * result can leave an older entry under another key in place.
     */
    private static SparseArray<Object> resultData = new SparseArray<Object>(); // result data  
    /**
     * While false, processSpeech stores its task without executing it.
     */
    private static boolean initialized = false;
    
    private static class ProcessSpeechTask extends AsyncTask<Void, Void, Void>{
        private Context appContext;
        private SpeechRecognizer speechRecognizer;
        private SpeechSettings speechSettings;
        
        public ProcessSpeechTask(Context context, SpeechRecognizer sr){
            this.appContext = context;
            this.speechRecognizer = sr;
            // The settings singleton is fetched in the constructor, on the caller's thread.
            this.speechSettings = SpeechSettings.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // first check for cancel/exit command
            if(speechRecognizer.detect(SpeechHelper.getCommand(SpeechHelper.COMMAND_CANCEL))){
                HandleCancel();
            } else if(speechRecognizer.detect(SpeechHelper.getCommand(SpeechHelper.COMMAND_QUIT))){
                // RESULT_ACTION_CLOSE carries no payload, so HandleResult stores nothing for it.
                HandleResult(SpeechHandler.RESULT_ACTION_CLOSE);
            }
            // request handler
            else{
                // call correct handler method based on request code
                HandleRequest(speechSettings.getRequestCode(), this.speechRecognizer, this.appContext);
            }
            return null;
        }
        // cleanup values to reduce memory, leaks are never fun
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground has posted its result. The task is never
            // executed again, so the references are no longer needed.
            this.appContext = null;
            this.speechRecognizer = null;
        }
        // cleanup values to reduce memory 
        @Override
        protected void onCancelled(Void result) {
            this.appContext = null;
            this.speechRecognizer = null;
        }
        // call correct handler method for current request
        private void HandleRequest(int request, SpeechRecognizer sr, Context context){
            // Codes 1–8 start a request and 100–105 are replies to a prompt. An unlisted code
            // matches no case, so no result is stored and the listener is never called.
            switch(request){
                // starting requests
                case SpeechHelper.REQUEST_DEFAULT:                HandleAction(sr, context);           break;
                case SpeechHelper.REQUEST_SEARCH:                 HandleSearch(sr);                    break;
                case SpeechHelper.REQUEST_NAVIGATE:               HandleNavigate(sr, context);         break;
                case SpeechHelper.REQUEST_OPEN:                   HandleOpen(sr, context);             break;
                case SpeechHelper.REQUEST_YOUTUBE:                HandleYoutube(sr, context);          break;
                case SpeechHelper.REQUEST_MEDIA:                  HandleMedia(sr);                     break;
                case SpeechHelper.REQUEST_CALL:                   HandleCall(sr, context);             break;
                case SpeechHelper.REQUEST_TEXT:                   HandleText(sr, context);             break;
                // secondary requests generally user response to query's
                case SpeechHelper.REQUEST_YOUTUBE_VIDEO_CONFIRM:  HandleYoutubeConfirm(sr, context);   break;
                case SpeechHelper.REQUEST_CALL_CONFIRM:           HandleCallConfirm(sr);               break;
                case SpeechHelper.REQUEST_CALL_PHONETYPE:         HandleCallPhoneType(sr);             break;
                case SpeechHelper.REQUEST_TEXT_SEND_CONFIRM:      HandleTextConfirm(sr);               break;
                case SpeechHelper.REQUEST_TEXT_ASK_METHOD:        HandleTextMethod(sr);                break;
                case SpeechHelper.REQUEST_TEXT_APPEND_BODY:       HandleTextBody(sr);                  break;
            }
        }
        
        /* *********************************************************************************
         * Handler Methods, master methods that are responsible for coordinating requests
         * *********************************************************************************/
        
        // ACTION REQUEST, process action type or starts language request.
        private void HandleAction(SpeechRecognizer sr, Context context){
            //analyze speech result for an Action
            sr.analyzeAction();
            
            // no action?
            if(!sr.getActionAccepted()){ // not an action pin point it, response with a large list of options.
                String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_ERROR_NO_ACTION);
                // No action was recognized. The error serves as both the spoken and the shown
                // text, and the request is repeated.
                HandleResult(SpeechHandler.RESULT_ACTION_REPEAT_REQUEST, response, response);
            }
            // action detected
            else{
                // does action have a subject?
                if(sr.hasValidSubject()){ 
                    // something was said besides the action, try to detect language.
                    sr.analyzeLanguage();
                    // When the words after the action name a language, the action is asked again
                    // in that language instead of being run. The language is kept so later prompts
                    // of this request use it too.
                    if(sr.getLanguageAccepted()){
                        SpeechHelper helper = new SpeechHelper(sr.getAction());
                        
                        String lang = LanguageHelper.displayToCode(sr.getLanguage());
                        //remember the language
                        speechSettings.putActionLanguage(lang);
                        helper.setLanguage(lang);
                        
                        HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
                        return;
                    }
                }
                
                // else pass information 
                HandleRequest(sr.getAction(), sr, context ); 
            }
        }
        
        // CALL: use contact provider to retrieve phone number     
        private void HandleCall(SpeechRecognizer sr, Context context){
            // Analyzed here so that a phone type said together with the name can be used directly.
            // When HandleCallPhoneType is reached from here the request code is REQUEST_CALL, so it reuses
            // this analysis.
            sr.analyzePhoneType();
            sr.analyzeContact(context);
            if(sr.getContactAccepted()){
                // To continue we need to do two things:
                    // - Save the contact
                    speechSettings.putContact(sr.getContact(context));
                    // - try to detect the phone type from speech 
                        HandleCallPhoneType(sr);
            }
            // contact was not valid ask user to try again.
            else{ 
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_CALL);
                
                // Keeps the retry prompt in the language stored by HandleAction, if the user
                // picked one.
                if(speechSettings.hasActionLanguage()) 
                    helper.setLanguage(speechSettings.getActionLanguage());
                
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
            }
        }
        
        // CALL, step 2: base on phone type prepare a call to the user 
        private void HandleCallPhoneType(SpeechRecognizer sr){
            // retrieve recognized contact for quick reference            
            ContactData contact = speechSettings.getContact();
            
            // check for a valid phone type code
            if(speechSettings.getRequestCode() == SpeechHelper.REQUEST_CALL_PHONETYPE ){
                // Only a reply to the phone type prompt (REQUEST_CALL_PHONETYPE) is analyzed again. On the
                // first pass the result from HandleCall stands.
                sr.analyzePhoneType();
            }
            
            // check if we have a phone type which we can directly call
            if(sr.getPhoneTypeAccepted()){ // we have a valid phone type
                // update phone type selected and process as an call confirmation again. 
                contact.setPreferredType(sr.getPhoneType());
            }
            
            // confirm accepted type is in contact database 
            if(!contact.hasPreferred()){
                // no phone type detected, detected or doesn't have it in database       
                //Request phone type from user, query all available types
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_CALL_PHONETYPE);
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE);
                // add contact name to response query
                helper.addParam(contact.getName());
                // Only types this contact has a number for are offered, followed by the cancel
                // word. For example, a contact with home and mobile numbers gives three options.
                SparseArray<String> phoneTypes = SpeechHelper.getPhoneTypeList();
                
                for(int i = 0; i < phoneTypes.size(); i++) { 
                    // check whether contact can be called from the phonetype
                    // if so add this phonetype to the speechhelper as an option
                    if(contact.hasType(phoneTypes.keyAt(i))){ 
                        helper.addOption(phoneTypes.valueAt(i));
                    }
                }
                // add cancel word to the options list
                helper.addOption(SpeechHelper.WORD_CANCEL);
                // REQUEST_CALL_PHONETYPE routes the reply back to HandleCallPhoneType, which analyzes the
                // spoken type.
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
                //start confirmation prompt
                return;
            }
            
            // continue handling user response
            HandleCallConfirm(sr);
        }
    
        // CALL, step 3: Confirm if user wants to call the selected number.
        // Perform the action or state that the contact has not been found.
        private void HandleCallConfirm(SpeechRecognizer sr){
            // consolidate data in a contact
            ContactData contact = speechSettings.getContact();
            
            // response to confirm phone call hopefully yes or no
            if(speechSettings.getRequestCode() == SpeechHelper.REQUEST_CALL_CONFIRM){
                // analyze response for several custom strings as 
                SparseArray<String[]> list = SpeechHelper.getSparseStringArray( SpeechHelper.COMMAND_YES,
                                                                                SpeechHelper.COMMAND_RETRY,
                                                                                SpeechHelper.COMMAND_CANCEL );
                // Only a reply to the confirmation prompt (REQUEST_CALL_CONFIRM) is matched against yes,
                // retry and cancel. With no match it falls through and asks for confirmation
                // again.
                sr.analyzeCustomArray(list);
                // check which command the user gave
                if(sr.getCustomAccepted()){
                    // CANCEL
                    // -------------------------------------------
                    if(sr.getCustomKey() == SpeechHelper.COMMAND_CANCEL){
                        HandleCancel();
                        return;
                    }
                    // RETRY
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_RETRY){
                        // ask the user for the contact again
                        SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_CALL);
    
                        if(speechSettings.hasActionLanguage()) 
                            helper.setLanguage(speechSettings.getActionLanguage());
    
                        HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper); 
                        return;
                    }
                    // YES
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_YES){
                        // Marking the contact certain lets the check below start the call in this
                        // same pass.
                        contact.setCertain(true);
                    }
                }
            }
            // user hasn't confirmed the call yet
            if(!contact.getCertain()){
                // ask if user wants to call the contact
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_CALL_CONFIRM);
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE);
                helper.addParam( contact.getName() );
                helper.addParam( SpeechHelper.getPhoneType(contact.getPreferredType()) );
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
            }
            else {
                // launch the call
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contact.getPreferredPhone()));
                // ACTION_CALL dials without a further prompt and needs the CALL_PHONE permission.
                // The number comes from the preferred type chosen in HandleCallPhoneType.
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, call);
            }
        }

        // TEXT, step 1: retrieve contact information
        private void HandleText(SpeechRecognizer sr, Context context){
            sr.analyzeContact(context);
            if(sr.getContactAccepted()){
                ContactData contact = sr.getContact(context);
                
                // no mobile phone number?
                if(!contact.hasType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)){
                    // stop processing, let user know. 
                    String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_ERROR_NO_MOBILE_FOUND, contact.getName() );
                    HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response);
                }
                // the contact contains a mobile phone number, save the contact
                else{
                    // Texting always uses the mobile number, so it becomes the preferred type
                    // before the contact is saved for the later steps.
                    contact.setPreferredType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    speechSettings.putContact(contact);
                    
                    // Reached with REQUEST_TEXT, so HandleTextMethod skips reply analysis and
                    // asks how to continue.
                    HandleTextMethod(sr);
                }
            }
            // contact invalid, start inquirery again for contact
            else{
                        SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_TEXT);
                        
                        if(speechSettings.hasActionLanguage()) 
                            helper.setLanguage(speechSettings.getActionLanguage());
    
                        HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper); 
            }
        }
        
        // TEXT, step2: user has detected and or chosen his contact, ask if he want to write, open or cancel
        private void HandleTextMethod(SpeechRecognizer sr){
            // receive the user input on how to continue with his provided phone number
            // consolidate data in a contact
            ContactData contact = speechSettings.getContact();
            
            // response for the text method question
            if(speechSettings.getRequestCode() == SpeechHelper.REQUEST_TEXT_ASK_METHOD){
                // analyze response for several custom strings as 
                SparseArray<String[]> list = SpeechHelper.getSparseStringArray( SpeechHelper.COMMAND_WRITE,
                                                                                SpeechHelper.COMMAND_OPEN,
                                                                                SpeechHelper.COMMAND_CANCEL );
                // Only a reply to the method prompt (REQUEST_TEXT_ASK_METHOD) is analyzed. Any other entry, or
                // a reply with no match, asks the question again.
                sr.analyzeCustomArray(list);
                
                // check which command the user gave
                if(sr.getCustomAccepted()){
                    // CANCEL
                    // -------------------------------------------
                    if(sr.getCustomKey() == SpeechHelper.COMMAND_CANCEL){
                        HandleCancel();
                        return;
                    }
                    
                    // OPEN
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_OPEN){
                        // open the messaging app with the contact's number
                        Intent intent = new Intent(Intent.ACTION_VIEW); 
                        String phone = contact.getPreferredPhone();
                        intent.setData(Uri.parse("sms:"+ phone)); 
                        HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);                      
                        return;
                    }
                    
                    // WRITE 
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_WRITE){
                        // is there a user supplied body for the text?
                        HandleTextBody(sr);
                        return;
                    }
                }
            }            
            
            // ask the user how to continue
            SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_TEXT_ASK_METHOD);
            helper.addParam(contact.getName());
            HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
        }
        
        // TEXT, STEP 3: Check whether user has supplied a body, else ask for it.
        private void HandleTextBody(SpeechRecognizer sr){
            // CHECK if user has supplied a valid text subject.
            if(sr.hasValidSubject() && speechSettings.getRequestCode() == SpeechHelper.REQUEST_TEXT_APPEND_BODY){
                // save the cleaned subject
                String smsbody = sr.getCleanedSpeechResult();
                // The confirm step and its prompt read the body back under this same key.
                speechSettings.putString(SpeechSettings.KEY_SMS_BODY, smsbody);
                // continue to confirmation
                HandleTextConfirm(sr);
            }else{
                // no valid user supplied body ask for one
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_TEXT_APPEND_BODY);
                // Also reached from the write command (REQUEST_TEXT_ASK_METHOD) and from retry
                // (REQUEST_TEXT_SEND_CONFIRM). In both cases the current speech is the command
                // itself, not the body, which is why a body is only taken on
                // REQUEST_TEXT_APPEND_BODY.
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
            }
        }
        
        // TEXT, STEP 4: ask if message and number are ok and send the message 
        private void HandleTextConfirm(SpeechRecognizer sr){
            ContactData contact = speechSettings.getContact();
            if(speechSettings.getRequestCode() == SpeechHelper.REQUEST_TEXT_SEND_CONFIRM){
                // analyze response for a SEND, RETRY or CANCEL message from the user
                SparseArray<String[]> list = SpeechHelper.getSparseStringArray( SpeechHelper.COMMAND_SEND,
                                                                                SpeechHelper.COMMAND_RETRY,
                                                                                SpeechHelper.COMMAND_CANCEL );
                sr.analyzeCustomArray(list);
                
                if(sr.getCustomAccepted()){
                    // CANCEL
                    // -------------------------------------------
                    if(sr.getCustomKey() == SpeechHelper.COMMAND_CANCEL){
                        HandleCancel();
                        return;
                    }
                    // RETRY
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_RETRY){
                        // go back to body provider
                        HandleTextBody(sr);
                        return;
                    }
                    // SEND
                    // -------------------------------------------
                    else if(sr.getCustomKey() == SpeechHelper.COMMAND_SEND){
                        // send sms silently, result listener will play "sent" later.
                        SmsManager.getDefault().sendTextMessage(contact.getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), 
                                                                null, 
                                                                speechSettings.getString(SpeechSettings.KEY_SMS_BODY), 
                                                                null, 
                                                                null);
                        
                        // The message is handed to SmsManager with no sent or delivery intents.
                        // The sent response is returned at once and does not reflect whether
                        // sending succeeded.
                        String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_TEXT_SENT);
                        HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response);
                        return;
                    }
                }
            }
            
            // user did something we didn't expect, ask confirm to send
            SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_TEXT_SEND_CONFIRM);
            // The stored body is repeated in the prompt so the exact text can be confirmed.
            // REQUEST_TEXT_SEND_CONFIRM routes the reply back to this method.
            helper.addParam(speechSettings.getString(SpeechSettings.KEY_SMS_BODY));
            HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
        }
        
        // SEARCH: if request contains subject start search else ask for one
        private void HandleSearch(SpeechRecognizer sr){
            // do we have an subject to search for?
            if(sr.hasValidSubject()){
                // start search with speech recognizer
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                // ACTION_WEB_SEARCH reads its query from the SearchManager.QUERY extra.
                intent.putExtra(SearchManager.QUERY, sr.getCleanedSpeechResult()); // query contains search string
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
            }
            // no direct search needs to ask subject, warn user
            else{
                // search action without valid, ask user for subject.
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_SEARCH);
                
                if(speechSettings.hasActionLanguage()) 
                    helper.setLanguage(speechSettings.getActionLanguage());
                
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE);
                
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
            }
        }
        
        // NAVIGATE: if subject is not given as part of request ask for one.
        private void HandleNavigate(SpeechRecognizer sr, Context context){
            // retrieve navigation app.
            int PreferredNavigationApp = Integer.parseInt(PreferenceHelper.getPreferenceString(
                    PreferenceHelper.PREFERENCE_NAVIGATION_APP_KEY, Integer.toString(-1)));
            
            // reload installed app status
            NavigationHelper.updateNavigationList(context);
            // Read after updateNavigationList so the keys reflect the apps installed now. The keys
            // are numeric strings and are parsed as integers below.
            CharSequence[] navigationAppKeys = NavigationHelper.getAvailableNavigationKeys();

            // auto select preferred app, if not set choose first available or stop
            if(navigationAppKeys.length == 0){
                // no navigation apps left, navigation is now impossible.
                String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_ERROR_NO_NAVIGATION_APP);
                // result action will prevent further TTS to be launched by use of speech handler, 
                // listener will handle
                HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response); 
                return; 
            }
            else{
                // no valid navigation app saved?
                if(!NavigationHelper.hasNavigation(PreferredNavigationApp)){
                    // prefer google maps an nav app
                    if(NavigationHelper.hasNavigation(NavigationHelper.NAVIGATION_GOOGLE))
                        PreferredNavigationApp = NavigationHelper.NAVIGATION_GOOGLE;
                    // first available otherwise
                    else{
                        // Fallback order: the saved preference if still available, then key 1,
                        // then the first available key.
                        PreferredNavigationApp = Integer.parseInt(navigationAppKeys[0].toString());
                    }
                }
                // app selected
            }
            
            // get subject is it valid 
            if(!sr.hasValidSubject()){ 
                // no ask for an subject
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_NAVIGATE);
             
                helper.setLanguage(speechSettings.getActionLanguage());                
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE); // accept 1 results 
                
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);    
            }
            else{                            
                try {
                    // A NavigationHelperException ends the request with a spoken error instead of
                    // asking for the destination again.
                    Intent intent = NavigationHelper.getNavigation(context, 
                                                                   PreferredNavigationApp, 
                                                                   sr.getCleanedSpeechResult());
                    HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
                } catch (NavigationHelperException e) { // unable to start navigation
                    String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_ERROR_NAVIGATION_LOCATION_NOT_FOUND);
                    HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response);
                }
            }
        }
        
        // OPEN: open an app
        private void HandleOpen(SpeechRecognizer sr, Context context){
            // get subject is it valid 
            if(!sr.hasValidSubject()){ 
                // no ask for an subject
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_OPEN);
             
                helper.setLanguage(speechSettings.getActionLanguage());
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);    
            }
            else {
                // call analysis of applications.
                sr.analyzeAPP(context);
                // retrieve the app data from analysis
                AppData app = sr.getApp(context);
                
                // perform action
                Intent intent = app.getAppIntent(context);
                if(intent != null){
                    HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
                }
                else{
                    Log.e("SpeechCommander", "Cannot launch app, no launch intent for: "+app.getPackageName());
                    String response = SpeechHelper.getResponse(R.string.error_no_intent_found);
                    HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response);
                }
            }
        }
        
        // YOUTUBE: 1 check if valid subject otherwise ask for one.
        private void HandleYoutube(SpeechRecognizer sr, Context context){
            // no subject then ask user for one.
            if(!sr.hasValidSubject()){
                // ask user for a subject 
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_YOUTUBE);
             
                helper.setLanguage(speechSettings.getActionLanguage());                
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE); // accept 1 results 
                
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);    
            }
            // we have a valid subject now
            // Check whether device is supported by YouTube search API
            else if(YouTubeIntents.isYouTubeInstalled(context) && 
                    YouTubeIntents.canResolveSearchIntent(context)){

                // retrieve the most likely result, it's in here somewhere :).
                speechSettings.putYoutube(sr.getYoutubeData());
                // directly give a choice depending on good results.
                HandleYoutubeConfirm(sr, context);
            }
            // Device not working, use regular Youtube API with browser
            else{
                // no youtube app support, fallback to browser interaction
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/results?search_query=" + Uri.encode(sr.getCleanedSpeechResult())));
                // Used when the YouTube app or its search intent is unavailable. The spoken text
                // is URI-encoded so spaces and symbols survive in the query parameter.
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
            }
        }
        
        // YOUTUBE 2: ask if the YoutubeData`is what he was looking for, retry, cancel or search
        private void HandleYoutubeConfirm(SpeechRecognizer sr, Context context){
            boolean command_search = false;
            boolean command_yes = false;
                        
            // On the first pass (REQUEST_YOUTUBE) nothing is analyzed and both flags stay false. A found
            // video is therefore offered for confirmation rather than played.
            if(speechSettings.getRequestCode() == SpeechHelper.REQUEST_YOUTUBE_VIDEO_CONFIRM){
                SparseArray<String[]> list = SpeechHelper.getSparseStringArray( SpeechHelper.COMMAND_YES,
                                                                                SpeechHelper.COMMAND_RETRY,
                                                                                SpeechHelper.COMMAND_SEARCH,
                                                                                SpeechHelper.COMMAND_CANCEL);
                sr.analyzeCustomArray(list);
                
                if(sr.getCustomAccepted()){
                    // CANCEL
                    // -------------------------------------------
                    if( sr.getCustomKey() == SpeechHelper.COMMAND_CANCEL ){
                        HandleCancel();
                        return;
                    }
                    // RETRY
                    // -------------------------------------------
                    else if( sr.getCustomKey() == SpeechHelper.COMMAND_RETRY){
                        // REQUEST_YOUTUBE is the code HandleRequest routes to HandleYoutube, so the
                        // reply is taken as a new subject.
                        SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_YOUTUBE);
                        
                        if(speechSettings.hasActionLanguage()) 
                            helper.setLanguage(speechSettings.getActionLanguage());
                        
                        HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
                        return;
                    }
                    // SEARCH
                    // -------------------------------------------
                    else if( sr.getCustomKey() == SpeechHelper.COMMAND_SEARCH ){
                        // Search skips the video offer and goes straight to the search intent
                        // below.
                        command_search = true;
                    } // YES
                    // -------------------------------------------
                    else if( sr.getCustomKey() == SpeechHelper.COMMAND_YES ){
                        command_yes=true;
                    }
                }
            }
                   
            // retrieve last result regardless of request code.
            YoutubeData ytHelper = speechSettings.getYoutube();
            // get our present option from preferences
            boolean prefPresentVideo = PreferenceHelper.getPreferenceBoolean( PreferenceHelper.PREFERENCE_PRESENT_YOUTUBE_VIDEO_KEY, false);
            
            // if the command was not a search, and we have a video to present, offer it
            if( YouTubeIntents.canResolvePlayVideoIntent(context) && !command_search && ytHelper.hasVideo() && prefPresentVideo )  {
                // A video is played or offered only when the app can play it, the user did not ask
                // to search, a video was found and the preference is on. Otherwise the stored
                // search string opens a YouTube search.
                if( command_yes ){ // user confirmed the video
                    // play video.
                    Intent intent = YouTubeIntents.createPlayVideoIntent(context, ytHelper.getVideoId());
                    HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
                }
                else{
                    // present automatic choice, waiting for keyword
                    SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_YOUTUBE_VIDEO_CONFIRM);
                    
                    helper.addParam(ytHelper.getVideoTitle());
                    
                    HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
                }
            }
            else{
                // fallback on youtube app search
                Intent intent = YouTubeIntents.createSearchIntent(context, ytHelper.getSearchString());
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent); 
            }
        }
        
        // MEDIA: Start media search
        @SuppressLint("InlinedApi")
        private void HandleMedia(SpeechRecognizer sr){
            Intent intent;
            // check if we need a song title/artist or not, ask user for one and set max results to 1
            if(!sr.hasValidSubject()){
                SpeechHelper helper = new SpeechHelper(SpeechHelper.REQUEST_MEDIA);
                helper.setLanguage(speechSettings.getActionLanguage());
                helper.setMaxResults(SpeechHelper.RESULTS_SINGLE);
                HandleResult(SpeechHandler.RESULT_DATA_SPEECHHELPER, helper);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                // direct music search
                intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                intent.putExtra(SearchManager.QUERY, sr.getCleanedSpeechResult());
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
            }else{
                intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
                intent.putExtra(SearchManager.QUERY, sr.getCleanedSpeechResult());
                HandleResult(SpeechHandler.RESULT_ACTION_OPEN_INTENT, intent);
            }
        }
        
        // Action cancel is present
        private void HandleCancel(){
            // The same string is stored as both the spoken and the displayed text.
            String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_CANCELLED);            
            HandleResult(SpeechHandler.RESULT_ACTION_FINISH, response, response);
        }
        
        /**
         * Stores the payload under a RESULT_DATA key chosen from the result code, then passes the
         * same code to the listener. The two code sets overlap in value.
         * RESULT_ACTION_REPEAT_REQUEST and RESULT_DATA_TTS are both 3, so a repeat request with
         * two strings lands in the TTS case. RESULT_DATA_SPEECHHELPER and
         * RESULT_ACTION_NEW_REQUEST are both 2. RESULT_ACTION_CLOSE (1) matches no case, so it may
         * be passed with no params.
         */
        private void HandleResult(int resultCode, Object... params){
            // Once reset() has cancelled this task, nothing is written and setResult is not
            // called. A late finish therefore cannot overwrite the cleared data or the IDLE
            // status.
            if(!isCancelled()){
                switch(resultCode){
                    // Intent result
                    case SpeechHandler.RESULT_ACTION_OPEN_INTENT:
                        SpeechHandler.resultData.put(SpeechHandler.RESULT_DATA_INTENT, params[0]);
                        break;
                    // Speech Helper result
                    case SpeechHandler.RESULT_DATA_SPEECHHELPER:
                        SpeechHandler.resultData.put(SpeechHandler.RESULT_DATA_SPEECHHELPER, params[0]);
                        break;
                    // TTS Result
                    case SpeechHandler.RESULT_DATA_TTS:
                    case SpeechHandler.RESULT_ACTION_FINISH: 
                        SpeechHandler.resultData.put(SpeechHandler.RESULT_DATA_TTS, params[0]);
                        SpeechHandler.resultData.put(SpeechHandler.RESULT_DATA_TEXT, params[1]);
                        break;
                }
    
                // call next step
                SpeechHandler.setResult(resultCode);
    
            }
        }
    }
    
    /**Call an initialization of the Speech Handler. This step starts any requests that are 
     * pending requests, it is necessary because the application context necessary for any 
     * request is only available after initialisation of the activity. Further on it is 
     * useful that the handler has at least 1 frame of idle time for the activity to initialize.
     * */
    public static void initialize(){
        // Set before executing, so a processSpeech call arriving afterwards starts its own task
        // immediately.
        initialized = true;
        if(SpeechHandler.processSpeechTask != null){
            // Starts the task that processSpeech stored while the handler was not initialized.
            // execute() may be called only once per AsyncTask, so this depends on setResult or
            // reset having cleared the field after any earlier run.
            processSpeechTask.execute();
        }
    }
    
    /**Create a request that produces a result with a delay
     * @param context The application context.
     * @param request Request code based on the Intent result received after speech processing.
     * @param data    Intent containing result string from Google speech recognition.
     * */
    public static void processSpeech(Context context, int request, Intent data){
       // A task that is still running is cancelled and the stored data cleared before the new
       // request starts. A finished or not yet started task is simply replaced.
       if(processStatus == STATUS_PROCESSING 
          && processSpeechTask != null 
          && processSpeechTask.getStatus() == AsyncTask.Status.RUNNING){
        
           reset();
       }
       setStatus(STATUS_PROCESSING);             
       SpeechRecognizer sr = new SpeechRecognizer(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
       // The request code must be stored before the task runs. doInBackground dispatches on it,
       // and the step handlers compare it with 100–105 to tell a reply to their own prompt from a
       // first entry.
       SpeechSettings.getInstance().putRequestCode(request);
       processSpeechTask = new ProcessSpeechTask(context, sr);
       
       // Before initialize() the task is only stored and initialize() starts it. After cleanup()
       // initialized is false again, so new requests wait for the next initialize().
       if (initialized) processSpeechTask.execute();
    }
    
    /** Reset the current state of the speech handler, remove pending requests and resultData 
     * and set status back to IDLE.
     * */
    public static void reset(){
        setStatus(STATUS_IDLE);
        SpeechHandler.resultData.clear();
        if(processSpeechTask != null){
            // cancel(false) does not interrupt doInBackground, so the running code continues.
            // HandleResult's isCancelled check drops its result, and onCancelled releases the
            // references.
            processSpeechTask.cancel(false);
            processSpeechTask = null;
        }
    }
    
    /** Clean up the current state method deals with the removal of resources of the 
     * speech handler for example: current listener, pending task and result data.
     * */
    public static void cleanup(){
        // reset current handler
        SpeechHandler.reset();
        // reset speechHandlerListener
        speechHandlerListener = null;
        initialized = false;
    }
    
    /**After a positive result signal, or a listener event, retrieve the resulting string. 
     * @param data    The dataType you would like to retrieve, must be one of the resultData 
     * type constants. Either RESULT_DATA_TTS or RESULT_DATA_TEXT.
     * @return String TTS or text string.
     * */
    public static String getResultString(int data){
        String s = null;
        
        switch(data){
            case RESULT_DATA_TTS:
                s = (String)resultData.get(RESULT_DATA_TTS);
                break;
            case RESULT_DATA_TEXT:
                s = (String)resultData.get(RESULT_DATA_TEXT);
                break;
            default:
                // An unsupported code throws NullPointerException. A supported code whose entry
                // was never stored returns null.
                throw new NullPointerException("SpeechHandler: Invalid data requested, data result ("+data+") is not a valid string data code.");
        }

        return s;
    }
    
    /**After a positive result signal, or a listener event, retrieve the resulting intent. 
     * @param data    The dataType you would like to retrieve, must be one of 
     * the resultData type constants. Should be RESULT_DATA_INTENT.
     * @return The resulting intent.
     * */
    public static Intent getResultIntent(int data){        
        switch(data){
            case RESULT_DATA_INTENT:
                // The cast holds because HandleResult stores only Intents under
                // RESULT_DATA_INTENT.
                return (Intent)resultData.get(RESULT_DATA_INTENT);
            default:
                throw new NullPointerException("SpeechHandler: Invalid data requested, data result ("+data+") is not a valid intent data code.");
        }
    }
    
    /**After a positive result signal, or a listener event, retrieve the result speech helper. 
     * @param data    The dataType you would like to retrieve, must be one of 
     * the resultData type constants. Should be RESULT_DATA_SPEECHHELPER
     * @return SpeechHelper The resulting SpeechHelper object.
     * */
    public static SpeechHelper getResultSpeechHelper(int data){
        switch(data){
            case RESULT_DATA_SPEECHHELPER:                    
                // The cast holds because HandleResult stores only SpeechHelper objects under
                // RESULT_DATA_SPEECHHELPER.
                return (SpeechHelper)resultData.get(RESULT_DATA_SPEECHHELPER);
            default:
                throw new NullPointerException("SpeechHandler: Invalid data requested, data result ("+data+") is not a valid Speech Settings data code.");
        }  
    }

    /**Assign a listener to retrieve the listener informing that the speech processing task has
     * completed.
     * @param listener Listener that is called when the speech processing task is completed.
     * */
    public static void setSpeechHandlerListener(SpeechHandlerListener listener){
        speechHandlerListener = listener;
    }
    
    /**Change the language for requests to the supplied language code. This is used in response to 
     * the user changing the application to an unsupported language that can be understood.
     * */
    public static void setActionLanguage(String language){
        SpeechSettings.getInstance().putActionLanguage(language);
    }
    /**Change the language to the current application language */
    public static void setActionLanguage(boolean usePickedLanguage){
        SpeechSettings.getInstance().putActionLanguage(LanguageHelper.getVoiceRecognitionCode(usePickedLanguage));
    }
    /**Get the current status of the speech handler, after a result signal or notification from 
     * the completion listener all data needs to be retrieved before the next request is processed.
     * @return The current handler status, one of the STATUS_X values.
     * */
    public static int getStatus(){
        return processStatus;
    }
    // set current status of SpeechHandler
    private static void setStatus(int status){
        processStatus = status;
    }
    
    /**
     * Called from HandleResult inside doInBackground, so the listener runs on the AsyncTask worker
     * thread, not the UI thread.
     */
    private static void setResult(int resultCode){
        setStatus(STATUS_RESULT);
        // With the field cleared, a later reset() has nothing to cancel and initialize() will not
        // execute a task that already ran. An AsyncTask can be executed only once.
        processSpeechTask = null;
        if(speechHandlerListener != null)
            speechHandlerListener.onSpeechResult(resultCode);
    }
}
