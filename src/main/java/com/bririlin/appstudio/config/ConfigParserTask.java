/*
 * Runs the application configuration parser in the background against the writable database and
 * reports the outcome through the ApplicationConfigManager from onPostExecute. Before parsing, it
 * records the issues already stored for the configuration. Afterwards, issues missing from the
 * JSON are marked deleted and passed to DeleteIssueTask. For a logged-in subscriber, new paid
 * issues are validated before the update broadcast, and a failed parse broadcasts its error
 * message instead.
 */
package com.bririlin.appstudio.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.appstudio.util.subscription.DovetailSubscriptionValidationTask;
import com.bririlin.appstudio.util.subscription.SelveVioAuthoriseIssuesTask;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public class ConfigParserTask extends AsyncTask<Void,Void,List<Issue>>{

	private static final String TAG = ConfigParserTask.class.getSimpleName();
	protected Context mContext;
	protected ApplicationConfig mExistingConfig;
	protected String mJson;
	protected String mErrorMessage;
	protected ApplicationConfigManager mManager;
	/**
	 * Issues of the publication as stored before parsing; used to find removed and new issues.
	 */
	protected List<Issue> mOriginalIssues;

	
	public ConfigParserTask(	ApplicationConfigManager manager, 
								ApplicationConfig existingConfig, 
								String json){
		mManager = manager;
		mContext = manager.getContext();
		mExistingConfig = existingConfig;
		mJson = json;
	}
	
	@Override
	protected List<Issue> doInBackground(Void... params) {
		List<Issue> results = null;
		
		AbstractApplicationJsonParser parser = createApplicationJsonParser();
		Log.i(TAG, "measure: ConfigParserTask.doInBackground() started");
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

		mOriginalIssues = new ArrayList<Issue>();
		
		//store all issues to later identify deleted issues (removed from config json).
		mOriginalIssues = Issue.allIssuesForPublication(db, mExistingConfig);
		
		try {
			// On failure results stays null, which tells onPostExecute to broadcast mErrorMessage.
			results = parser.parseApplicationConfigurationJson(db);
		} catch (ConfigurationException ce) {
			Log.w(TAG, "Failed to parse application config.", ce);
			mErrorMessage = ce.getMessage();
		}
		
		return results;
	}

	/**
	 * Overridable factory; the default parser updates mExistingConfig and reads mJson as its
	 * source.
	 */
	protected AbstractApplicationJsonParser createApplicationJsonParser(){
		AbstractApplicationJsonParser parser = new AbstractApplicationJsonParser(mExistingConfig){			
			@Override
			protected ConfigTokener getApplicationConfigurationJsonTokener()throws ConfigurationException {
				return new ConfigTokener(mJson);
			}
		};
		return parser;
	}
	
	@Override
	protected void onPostExecute(List<Issue> issues){
		Log.i(TAG, "measure: ConfigParserTask.doInBackground() ended");
		Log.i(TAG, "measure: ConfigParserTask.onPostExecute() started");
		super.onPostExecute(issues);
		// Issues are null only when parsing failed.
		if (issues != null) {
			
			deleteIssuesNotInJson(mOriginalIssues, issues);
			if(SubscriptionManager.isLogin()){
				checkNewIssuesSubscription(mOriginalIssues, issues);
			}else{
				mManager.broadcastConfigUpdated();
			}
		} else {
			mManager.broadcastConfigUpdateError(mErrorMessage);
		}
		Log.i(TAG, "measure: ConfigParserTask.onPostExecute() ended");
	}
	
	/**
	* Delete issues that have been removed from json list
	*/
	public void deleteIssuesNotInJson(List<Issue> originalIssues, List<Issue> currentIssues){
		
		if(Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON){
			//keep only the previously known issues that are no longer in the JSON
			originalIssues = new ArrayList<Issue>(originalIssues);
			originalIssues.removeAll(currentIssues);

			//mark those issues as deleted
			for(Issue issue : originalIssues){
				SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
				issue.setDeleted(true);
				try{
					issue.save(db);
				}
				catch(DatabaseException e){
					Log.e(TAG, "save failed " + e);
				}
			}
		}
		
		if(Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON){
			for(Issue issue : originalIssues){
				DeleteIssueTask issueDeleteManager = new DeleteIssueTask(true);
				issueDeleteManager.execute(issue);
			}
		}
	}
	
	/**
	 * New issues are those in the parse results that were not stored before. With Dovetail, each
	 * paid new issue gets its own validation task using the saved email and password. With
	 * standard subscription, one authorise task runs and then notifies the subscription manager.
	 * Otherwise the update is broadcast at once.
	 */
	public void checkNewIssuesSubscription(List<Issue> originalIssues, List<Issue> currentIssues){
		
		String email = SubscriptionManager.getSubscriptionEmail();
		String password = SubscriptionManager.getSubscriptionPassword();
		
		if (Constants.DOVETAIL_ENABLED) {
			List<Issue> newIssueList = new ArrayList<Issue>();
			
			for(Issue issue : currentIssues){

				if(!originalIssues.contains(issue)){
					newIssueList.add(issue);
				}
			}
			// One broadcast per paid new issue; with no paid new issue a single broadcast is sent
			// on this path.
			boolean validationStarted = false;
			for (Issue issue : newIssueList){
				if(!issue.isFree()){
					DovetailSubscriptionValidationTask validationTask = 
							new DovetailSubscriptionValidationTask(mContext, issue) {
								
								@Override
								protected void onPostExecute(Integer statusCode) {
									super.onPostExecute(statusCode);
									mManager.broadcastConfigUpdated();
								};
							};
					
					validationTask.execute(email, password );
					validationStarted = true;
				}
			}
			if (!validationStarted) {
				mManager.broadcastConfigUpdated();
			}
		} else if (Constants.ENABLE_STANDARD_SUBSCRIPTION) {
			SelveVioAuthoriseIssuesTask task = new SelveVioAuthoriseIssuesTask(mContext) {
				protected void onPostExecute(String a_result) {
					super.onPostExecute(a_result);
					SubscriptionManager.notifyAuthoriseIssuesDone();
					mManager.broadcastConfigUpdated();
				};
			};
			
			task.execute(new String[] {});
		} else {
			mManager.broadcastConfigUpdated();
		}
	}
}
