/*
 * Routes the app's backend calls through one shared object. Each public method wraps its arguments
 * in a matching request object from the requests package. It hands that object, with the caller's
 * RequestListener, to a RoboSpice SpiceManager, which runs it asynchronously and reports back
 * through onRequestSuccess or onRequestFailure. Two managers are held: one bound to
 * WallyRetrofitSpiceService carries every call except getGatewayInfo, and one bound to
 * GatewayRetrofitSpiceService carries only getGatewayInfo. Callers get the object through
 * getInstance and must call setContext before startService, because a SpiceManager handles
 * requests only after start has bound it to its service; stopService stops both managers together.
 * Most calls use plain execute with no cache key, while getAppliances, getFloors and getRooms read
 * through a time-limited cache.
 */
package com.dalravex.wally.services;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.services.requests.AcknowledgeActivityRetrofitRequest;
import com.dalravex.wally.services.requests.AddClientRetrofitRequest;
import com.dalravex.wally.services.requests.AddContactRetrofitRequest;
import com.dalravex.wally.services.requests.AddLocationRetrofitRequest;
import com.dalravex.wally.services.requests.AddPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.ChangePasswordRetrofitRequest;
import com.dalravex.wally.services.requests.CheckVersionRetrofitRequest;
import com.dalravex.wally.services.requests.CreateAccountRetrofitRequest;
import com.dalravex.wally.services.requests.DeleteClientRetrofitRequest;
import com.dalravex.wally.services.requests.DeleteContactRetrofitRequest;
import com.dalravex.wally.services.requests.DeleteLocationRetrofitRequest;
import com.dalravex.wally.services.requests.DeletePlaceRetrofitRequest;
import com.dalravex.wally.services.requests.DeleteSensorRetrofitRequest;
import com.dalravex.wally.services.requests.EditContactRetrofitRequest;
import com.dalravex.wally.services.requests.FindPlaceByGatewayRetrofitRequest;
import com.dalravex.wally.services.requests.GetAccountRetrofitRequest;
import com.dalravex.wally.services.requests.GetActiveSensorsRetrofitRequest;
import com.dalravex.wally.services.requests.GetAlarmedActivityCountForAccountRetrofitRequest;
import com.dalravex.wally.services.requests.GetAlarmedActivityCountForPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.GetAppliancesRetrofitRequest;
import com.dalravex.wally.services.requests.GetContactsByPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.GetContactsRetrofitRequest;
import com.dalravex.wally.services.requests.GetDiscoverAndPairGatewayRetrofitRequest;
import com.dalravex.wally.services.requests.GetDiscoverSensorRetrofitRequest;
import com.dalravex.wally.services.requests.GetFloorsRetrofitRequest;
import com.dalravex.wally.services.requests.GetGatewayInfoRetrofitRequest;
import com.dalravex.wally.services.requests.GetGatewaysRetrofitRequest;
import com.dalravex.wally.services.requests.GetPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.GetPlacesRetrofitRequest;
import com.dalravex.wally.services.requests.GetPlannedLocationsRetrofitRequest;
import com.dalravex.wally.services.requests.GetRoomsRetrofitRequest;
import com.dalravex.wally.services.requests.GetSensorActivitiesRetrofitRequest;
import com.dalravex.wally.services.requests.GetSensorContactActivitiesRetrofitRequest;
import com.dalravex.wally.services.requests.GetSensorRetrofitRequest;
import com.dalravex.wally.services.requests.GetThermostatsRetrofitRequest;
import com.dalravex.wally.services.requests.GetThresholdsRetrofitRequest;
import com.dalravex.wally.services.requests.PairGatewayToPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.PairSensorToLocationRetrofitRequest;
import com.dalravex.wally.services.requests.PostSensorCommandRetrofitRequest;
import com.dalravex.wally.services.requests.ResendVerificationEmailRetrofitRequest;
import com.dalravex.wally.services.requests.ResetAccountPasswordRetrofitRequest;
import com.dalravex.wally.services.requests.SaveAcceptTermsRetrofitRequest;
import com.dalravex.wally.services.requests.SaveAccountRetrofitRequest;
import com.dalravex.wally.services.requests.SavePlaceRetrofitRequest;
import com.dalravex.wally.services.requests.SetAlertRetrofitRequest;
import com.dalravex.wally.services.requests.SetContactThresholdsRetrofitRequest;
import com.dalravex.wally.services.requests.SetFunctionalTypeRetrofitRequest;
import com.dalravex.wally.services.requests.SetThresholdRetrofitRequest;
import com.dalravex.wally.services.requests.SignInRetrofitRequest;
import com.dalravex.wally.services.requests.SignOutRetrofitRequest;
import com.dalravex.wally.services.requests.UnlinkNestFromAccountRetrofitRequest;
import com.dalravex.wally.services.requests.UnlinkNestFromPlaceRetrofitRequest;
import com.dalravex.wally.services.requests.UnpairGatewayRetrofitRequest;
import com.dalravex.wally.services.requests.UpdateLocationRetrofitRequest;
import com.dalravex.wally.services.requests.ValidateEmailAddressRetrofitRequest;
import com.dalravex.wally.services.requests.ValidatePhoneNumberRetrofitRequest;
import com.dalravex.wally.services.requests.VerifyEmailRetrofitRequest;
import com.dalravex.wally.util.Constants;
import com.dalravex.wally.util.NetworkUtil;

public class ServiceManager {
    /**
     * Single shared instance, null until the first getInstance call creates it; afterwards the
     * same object, with its context and managers, serves every caller.
     */
    private static ServiceManager ourInstance = null;
    /**
     * Manager bound to WallyRetrofitSpiceService; every request method except getGatewayInfo
     * submits here, including the three cached lookups.
     */
    private SpiceManager mSpiceManager;
    /**
     * Manager bound to a separate service, GatewayRetrofitSpiceService; getGatewayInfo is its only
     * user, so that traffic never shares a service with the other calls.
     */
    private SpiceManager mGatewaySpiceManager;
    /**
     * Context handed to start on both managers; it stays null until setContext runs and is read
     * only inside startService, so changing it later affects only the next start.
     */
    private Context mContext;
    /**
     * Private so that instances come only from getInstance; both managers are created here but
     * stay unstarted, and nothing is bound until startService calls start.
     */
    private ServiceManager() {
        mSpiceManager = new SpiceManager(WallyRetrofitSpiceService.class);
        mGatewaySpiceManager = new SpiceManager(GatewayRetrofitSpiceService.class);
    }
    /**
     * Lazily creates the instance on the first call through the null check and returns that same
     * object on every later call, so state set by one caller, such as the context, is seen by all.
     */
    public static ServiceManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ServiceManager();
        }
        return ourInstance;
    }

    /**
     * Static helper that turns a request failure into a numeric status through
     * NetworkUtil.getStatusCode; it needs no instance and never throws. Example: if getStatusCode
     * throws, status keeps its starting value and the method returns 0, so callers should treat 0
     * as no status available rather than a real HTTP code.
     */
    public static int getResponseCode(final SpiceException e) {
        int status = 0;
        try {
            status = NetworkUtil.getStatusCode(e);
        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
        return status;
    }

    /**
     * Must run before startService, which passes this stored context to start on both managers;
     * setting it afterwards does not affect managers already started.
     */
    public void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Starts both managers with the stored context so they can bind to their services. Only
     * mSpiceManager is null-checked, but the constructor assigns both managers together.
     */
    public void startService() {
        if (mSpiceManager != null) {
            mSpiceManager.start(mContext);
            mGatewaySpiceManager.start(mContext);
        }
    }

    /**
     * Mirror of startService: calls shouldStop on both managers, so the pair of calls brackets the
     * period in which the request methods below can be served.
     */
    public void stopService() {
        if (mSpiceManager != null) {
            mSpiceManager.shouldStop();
            mGatewaySpiceManager.shouldStop();
        }
    }

    /**
     * The only method routed to mGatewaySpiceManager; the request takes no arguments, and its
     * result reaches the listener through the gateway service rather than the main one.
     */
    public void getGatewayInfo(final RequestListener listener) {
        final GetGatewayInfoRetrofitRequest getGatewayInfoRetrofitRequest = new GetGatewayInfoRetrofitRequest();
        mGatewaySpiceManager.execute(getGatewayInfoRetrofitRequest, listener);
    }

    /**
     * appId and version go to the request unchanged. Like most methods here it uses execute
     * without a cache key, so the request runs on every call.
     */
    public void checkVersion(final String appId, final String version, final RequestListener listener) {
        final CheckVersionRetrofitRequest checkVersionRetrofitRequest = new CheckVersionRetrofitRequest(appId, version);
        mSpiceManager.execute(checkVersionRetrofitRequest, listener);
    }

    /**
     * The phone number is passed as given, and no check on its format is made in this method.
     */
    public void validatePhoneNumber(final String phoneNumber, final RequestListener listener) {
        final ValidatePhoneNumberRetrofitRequest validatePhoneNumberRetrofitRequest = new ValidatePhoneNumberRetrofitRequest(phoneNumber);
        mSpiceManager.execute(validatePhoneNumberRetrofitRequest, listener);
    }

    /**
     * Builds the sign-in body here rather than in the request: userName is stored under the key
     * accountId, and password under password. Example: signIn("u1", "pw", l) sends
     * {"accountId":"u1","password":"pw"}, with both values added exactly as given.
     */
    public void signIn(final String userName, final String password, final RequestListener listener) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accountId", userName);
        jsonObject.addProperty("password", password);
        final SignInRetrofitRequest signInRetrofitRequest = new SignInRetrofitRequest(jsonObject);
        mSpiceManager.execute(signInRetrofitRequest, listener);
    }

    /**
     * Lists places without arguments, while getPlace below fetches one place by id; neither reads
     * a cache, so repeated calls repeat the request.
     */
    public void getPlaces(final RequestListener listener) {
        final GetPlacesRetrofitRequest getPlacesRetrofitRequest = new GetPlacesRetrofitRequest();
        mSpiceManager.execute(getPlacesRetrofitRequest, listener);
    }

    /**
     * From here to the end of the class the listener is the first parameter, unlike checkVersion
     * and signIn above, where it comes last.
     */
    public void getPlace(final RequestListener listener, final String placeId) {
        final GetPlaceRetrofitRequest getPlaceRetrofitRequest = new GetPlaceRetrofitRequest(placeId);
        mSpiceManager.execute(getPlaceRetrofitRequest, listener);
    }

    /**
     * placeId is passed straight through; getActiveSensors, getGateways, getContactsByPlace and
     * the other place-scoped lookups follow the same one-argument pattern.
     */
    public void getPlannedLocations(final RequestListener listener, final String placeId) {
        final GetPlannedLocationsRetrofitRequest getPlannedLocationsRetrofitRequest = new GetPlannedLocationsRetrofitRequest(placeId);
        mSpiceManager.execute(getPlannedLocationsRetrofitRequest, listener);
    }

    public void getActiveSensors(final RequestListener listener, final String placeId) {
        final GetActiveSensorsRetrofitRequest getActiveSensorsRetrofitRequest = new GetActiveSensorsRetrofitRequest(placeId);
        mSpiceManager.execute(getActiveSensorsRetrofitRequest, listener);
    }

    // Cached for one hour before reloading from the network
    public void getAppliances(final RequestListener listener) {
        final GetAppliancesRetrofitRequest getAppliancesRetrofitRequest = new GetAppliancesRetrofitRequest();
        // The expiry is one hour (60 * 60 * 1000 ms). The result is stored under the request's own
        // cache key, so calls within that hour are answered from the cache without a network call.
        mSpiceManager.getFromCacheAndLoadFromNetworkIfExpired(getAppliancesRetrofitRequest, getAppliancesRetrofitRequest.getCacheKey(), Constants.SEED_DATA_CACHE_EXPIRATION_TIME_IN_MILLIS, listener);
    }

    /**
     * Takes no place id, unlike the place-scoped lookups around it, so the request is built the
     * same way on every call.
     */
    public void getFloors(final RequestListener listener) {
        final GetFloorsRetrofitRequest getFloorsRetrofitRequest = new GetFloorsRetrofitRequest();
        // Same one-hour window as getAppliances. A floor list up to an hour old may be returned.
        mSpiceManager.getFromCacheAndLoadFromNetworkIfExpired(getFloorsRetrofitRequest, getFloorsRetrofitRequest.getCacheKey(), Constants.SEED_DATA_CACHE_EXPIRATION_TIME_IN_MILLIS, listener);
    }

    public void getRooms(final RequestListener listener) {
        final GetRoomsRetrofitRequest getRoomsRetrofitRequest = new GetRoomsRetrofitRequest();
        // Same one-hour cache rule, keyed by the request's own cache key.
        mSpiceManager.getFromCacheAndLoadFromNetworkIfExpired(getRoomsRetrofitRequest, getRoomsRetrofitRequest.getCacheKey(), Constants.SEED_DATA_CACHE_EXPIRATION_TIME_IN_MILLIS, listener);
    }

    public void getGateways(final RequestListener listener, final String placeId) {
        final GetGatewaysRetrofitRequest getGatewaysRetrofitRequest = new GetGatewaysRetrofitRequest(placeId);
        mSpiceManager.execute(getGatewaysRetrofitRequest, listener);
    }

    /**
     * placeId and then gatewayId are passed to the request in the order they arrive; unPairGateway
     * below needs only the gateway id.
     */
    public void pairGateway(final RequestListener listener, final String placeId, final String gatewayId) {
        final PairGatewayToPlaceRetrofitRequest pairGatewayToPlaceRetrofitRequest = new PairGatewayToPlaceRetrofitRequest(placeId, gatewayId);
        mSpiceManager.execute(pairGatewayToPlaceRetrofitRequest, listener);
    }

    /**
     * sinceMilliSeconds is an int and is forwarded unchanged; an int holds at most 2,147,483,647
     * ms, about 24.8 days, so a caller's window must fit in that range.
     */
    public void getDiscoverAndPairGateway(final RequestListener listener, final String placeId, final int sinceMilliSeconds) {
        final GetDiscoverAndPairGatewayRetrofitRequest getDiscoverAndPairGatewayRetrofitRequest = new GetDiscoverAndPairGatewayRetrofitRequest(placeId, sinceMilliSeconds);
        mSpiceManager.execute(getDiscoverAndPairGatewayRetrofitRequest, listener);
    }

    /**
     * Uses the same int window as getDiscoverAndPairGateway, plus a force flag that is passed
     * straight to the request without being read in this class.
     */
    public void getDiscoverSensors(final RequestListener listener, final String placeId, final int sinceMilliSeconds, final boolean force) {
        final GetDiscoverSensorRetrofitRequest getDiscoverSensorRetrofitRequest = new GetDiscoverSensorRetrofitRequest(placeId, sinceMilliSeconds, force);
        mSpiceManager.execute(getDiscoverSensorRetrofitRequest, listener);
    }

    /**
     * The three identifiers and the force flag go to the request in the same order they arrive.
     */
    public void pairSensorToLocation(final RequestListener listener, final String placeId, final String sensorId, final String locationId, final boolean force) {
        final PairSensorToLocationRetrofitRequest pairSensorToLocationRetrofitRequest = new PairSensorToLocationRetrofitRequest(placeId, sensorId, locationId, force);
        mSpiceManager.execute(pairSensorToLocationRetrofitRequest, listener);
    }

    /**
     * Takes a whole location JsonObject rather than an id, and hands it to the request as is.
     */
    public void getThresholds(final RequestListener listener, final JsonObject locationJson) {
        final GetThresholdsRetrofitRequest getThresholdsRetrofitRequest = new GetThresholdsRetrofitRequest(locationJson);
        mSpiceManager.execute(getThresholdsRetrofitRequest, listener);
    }

    /**
     * Parameters arrive as (thresholdJson, sensorId), and the request constructor takes them in
     * that same order.
     */
    public void setThresholds(final RequestListener listener, final JsonObject thresholdJson, final String sensorId) {
        final SetThresholdRetrofitRequest setThresholdRetrofitRequest = new SetThresholdRetrofitRequest(thresholdJson, sensorId);
        mSpiceManager.execute(setThresholdRetrofitRequest, listener);
    }

    /**
     * Parameters arrive as (locationJson, placeId), but the request constructor takes (placeId,
     * locationJson); keep this swap when editing either side.
     */
    public void addLocation(final RequestListener listener, final JsonObject locationJson, final String placeId) {
        final AddLocationRetrofitRequest addLocationRetrofitRequest = new AddLocationRetrofitRequest(placeId, locationJson);
        mSpiceManager.execute(addLocationRetrofitRequest, listener);
    }

    /**
     * Unlike addLocation, the order here matches the request: (locationJson, locationId).
     */
    public void updateLocation(final RequestListener listener, final JsonObject locationJson, final String locationId) {
        final UpdateLocationRetrofitRequest updateLocationRetrofitRequest = new UpdateLocationRetrofitRequest(locationJson, locationId);
        mSpiceManager.execute(updateLocationRetrofitRequest, listener);
    }

    /**
     * The account-wide count takes no arguments, and the place variant below narrows the same
     * query with a place id.
     */
    public void getAlarmedActivityCountForAccount(final RequestListener listener) {
        final GetAlarmedActivityCountForAccountRetrofitRequest getAlarmedActivityCountForAccountRetrofitRequest = new GetAlarmedActivityCountForAccountRetrofitRequest();
        mSpiceManager.execute(getAlarmedActivityCountForAccountRetrofitRequest, listener);
    }

    public void getAlarmedActivityCountForPlace(final RequestListener listener, final String mPlaceId) {
        final GetAlarmedActivityCountForPlaceRetrofitRequest getAlarmedActivityCountForPlaceRetrofitRequest = new GetAlarmedActivityCountForPlaceRetrofitRequest(mPlaceId);
        mSpiceManager.execute(getAlarmedActivityCountForPlaceRetrofitRequest, listener);
    }

    /**
     * Only the activity id is sent; no place or sensor id is needed to acknowledge it.
     */
    public void acknowledgeActivity(final RequestListener listener, final String activityId) {
        final AcknowledgeActivityRetrofitRequest acknowledgeActivityRetrofitRequest = new AcknowledgeActivityRetrofitRequest(activityId);
        mSpiceManager.execute(acknowledgeActivityRetrofitRequest, listener);
    }

    /**
     * Account-level contact list with no id; getContactsByPlace below scopes the list to one
     * place.
     */
    public void getContacts(final RequestListener listener) {
        final GetContactsRetrofitRequest getContactsRetrofitRequest = new GetContactsRetrofitRequest();
        mSpiceManager.execute(getContactsRetrofitRequest, listener);
    }

    public void getContactsByPlace(final RequestListener listener, final String placeId) {
        final GetContactsByPlaceRetrofitRequest getContactsByPlaceRetrofitRequest = new GetContactsByPlaceRetrofitRequest(placeId);
        mSpiceManager.execute(getContactsByPlaceRetrofitRequest, listener);
    }

    /**
     * contactId selects the contact and contactJson carries its new values; both go to the request
     * in that order.
     */
    public void editContact(final RequestListener listener, final String contactId, final JsonObject contactJson) {
        final EditContactRetrofitRequest editContactRetrofitRequest = new EditContactRetrofitRequest(contactId, contactJson);
        mSpiceManager.execute(editContactRetrofitRequest, listener);
    }

    /**
     * A new contact is tied to a place id, while editContact and deleteContact address a contact
     * by its own id only.
     */
    public void addContact(final RequestListener listener, final String placeId, final JsonObject contactJson) {
        final AddContactRetrofitRequest addContactRetrofitRequest = new AddContactRetrofitRequest(placeId, contactJson);
        mSpiceManager.execute(addContactRetrofitRequest, listener);
    }

    public void deleteContact(final RequestListener listener, final String contactId) {
        final DeleteContactRetrofitRequest deleteContactRetrofitRequest = new DeleteContactRetrofitRequest(contactId);
        mSpiceManager.execute(deleteContactRetrofitRequest, listener);
    }

    /**
     * Sign-out runs as an ordinary request on mSpiceManager; the managers are not stopped here, so
     * stopService remains a separate step for the caller.
     */
    public void signOut(final RequestListener listener) {
        final SignOutRetrofitRequest signOutRetrofitRequest = new SignOutRetrofitRequest();
        mSpiceManager.execute(signOutRetrofitRequest, listener);
    }

    /**
     * Each delete method takes a single id, and its outcome is reported only through the listener
     * callback.
     */
    public void deleteLocation(final RequestListener listener, final String locationId) {
        final DeleteLocationRetrofitRequest deleteLocationRetrofitRequest = new DeleteLocationRetrofitRequest(locationId);
        mSpiceManager.execute(deleteLocationRetrofitRequest, listener);
    }

    public void deleteSensor(final RequestListener listener, final String sensorId) {
        final DeleteSensorRetrofitRequest deleteSensorRetrofitRequest = new DeleteSensorRetrofitRequest(sensorId);
        mSpiceManager.execute(deleteSensorRetrofitRequest, listener);
    }

    /**
     * addClient sends a full client JsonObject, whereas deleteClient below needs only the client
     * id.
     */
    public void addClient(final RequestListener listener, final JsonObject clientJsonObject) {
        final AddClientRetrofitRequest addClientRetrofitRequest = new AddClientRetrofitRequest(clientJsonObject);
        mSpiceManager.execute(addClientRetrofitRequest, listener);
    }

    public void deleteClient(final RequestListener listener, final String clientId) {
        final DeleteClientRetrofitRequest deleteClientRetrofitRequest = new DeleteClientRetrofitRequest(clientId);
        mSpiceManager.execute(deleteClientRetrofitRequest, listener);
    }

    public void getSensor(final RequestListener listener, final String sensorId) {
        final GetSensorRetrofitRequest getSensorRetrofitRequest = new GetSensorRetrofitRequest(sensorId);
        mSpiceManager.execute(getSensorRetrofitRequest, listener);
    }

    /**
     * Despite returning account data, this call does no cache read, unlike getAppliances, so each
     * call runs the request.
     */
    public void getAccountFromNetwork(final RequestListener listener) {
        final GetAccountRetrofitRequest getAccountRetrofitRequest = new GetAccountRetrofitRequest();
        mSpiceManager.execute(getAccountRetrofitRequest, listener);
    }

    public void saveAccount(final RequestListener listener, final JsonObject accountObject) {
        final SaveAccountRetrofitRequest saveAccountRetrofitRequest = new SaveAccountRetrofitRequest(accountObject);
        mSpiceManager.execute(saveAccountRetrofitRequest, listener);
    }

    /**
     * Same shape as saveAccount: a caller-built account JsonObject passed whole to its own request
     * type.
     */
    public void createAccount(final RequestListener listener, final JsonObject accountObject) {
        final CreateAccountRetrofitRequest createAccountRetrofitRequest = new CreateAccountRetrofitRequest(accountObject);
        mSpiceManager.execute(createAccountRetrofitRequest, listener);
    }

    /**
     * Only the email address is passed; nothing else identifies the account in this call.
     */
    public void resetAccountPassword(final RequestListener listener, final String email) {
        final ResetAccountPasswordRetrofitRequest resetAccountPasswordRetrofitRequest = new ResetAccountPasswordRetrofitRequest(email);
        mSpiceManager.execute(resetAccountPasswordRetrofitRequest, listener);
    }

    public void getSensorActivities(final RequestListener listener, final String mSensorId) {
        final GetSensorActivitiesRetrofitRequest getSensorActivitiesRetrofitRequest = new GetSensorActivitiesRetrofitRequest(mSensorId);
        mSpiceManager.execute(getSensorActivitiesRetrofitRequest, listener);
    }

    /**
     * from and to are long values passed as given; no check is made here that from comes before
     * to.
     */
    public void getSensorContactActivities(final RequestListener listener, final String mSensorId, final long from, final long to) {
        final GetSensorContactActivitiesRetrofitRequest getSensorContactActivitiesRetrofitRequest = new GetSensorContactActivitiesRetrofitRequest(mSensorId, from, to);
        mSpiceManager.execute(getSensorContactActivitiesRetrofitRequest, listener);
    }

    /**
     * The suspended flag, true or false, is forwarded together with the sensor id.
     */
    public void setAlertSuspendStatusToSensor(final RequestListener listener, final String mSensorId, final boolean suspended) {
        final SetAlertRetrofitRequest setAlertRetrofitRequest = new SetAlertRetrofitRequest(mSensorId, suspended);
        mSpiceManager.execute(setAlertRetrofitRequest, listener);
    }

    /**
     * savePlace addresses an existing place by id together with its JSON, while addPlace below
     * sends only the JSON.
     */
    public void savePlace(final RequestListener listener, final String placeId, final JsonObject placeJsonObject) {
        final SavePlaceRetrofitRequest savePlaceRetrofitRequest = new SavePlaceRetrofitRequest(placeId, placeJsonObject);
        mSpiceManager.execute(savePlaceRetrofitRequest, listener);
    }

    public void addPlace(final RequestListener listener, final JsonObject placeObject) {
        final AddPlaceRetrofitRequest addPlaceRetrofitRequest = new AddPlaceRetrofitRequest(placeObject);
        mSpiceManager.execute(addPlaceRetrofitRequest, listener);
    }

    public void deletePlace(final RequestListener listener, final String placeId) {
        final DeletePlaceRetrofitRequest deletePlaceRetrofitRequest = new DeletePlaceRetrofitRequest(placeId);
        mSpiceManager.execute(deletePlaceRetrofitRequest, listener);
    }

    /**
     * The whole password-change body is built by the caller; unlike signIn, this method adds no
     * fields of its own.
     */
    public void changePassword(final RequestListener listener, final JsonObject changePasswordJsonObject) {
        final ChangePasswordRetrofitRequest changePasswordRetrofitRequest = new ChangePasswordRetrofitRequest(changePasswordJsonObject);
        mSpiceManager.execute(changePasswordRetrofitRequest, listener);
    }

    /**
     * The account-wide unlink takes no id, while unlinkNestFromPlace below does the same for a
     * single place id.
     */
    public void unlinkNestFromAccount(final RequestListener listener) {
        final UnlinkNestFromAccountRetrofitRequest unlinkNestFromAccountRetrofitRequest = new UnlinkNestFromAccountRetrofitRequest();
        mSpiceManager.execute(unlinkNestFromAccountRetrofitRequest, listener);
    }

    public void unlinkNestFromPlace(final RequestListener listener, final String placeId) {
        final UnlinkNestFromPlaceRetrofitRequest unlinkNestFromPlaceRetrofitRequest = new UnlinkNestFromPlaceRetrofitRequest(placeId);
        mSpiceManager.execute(unlinkNestFromPlaceRetrofitRequest, listener);
    }

    /**
     * The public method name differs from the request class it builds,
     * GetThermostatsRetrofitRequest, which receives the place id.
     */
    public void getNestThermostats(final RequestListener listener, final String placeId) {
        final GetThermostatsRetrofitRequest getThermostatsRetrofitRequest = new GetThermostatsRetrofitRequest(placeId);
        mSpiceManager.execute(getThermostatsRetrofitRequest, listener);
    }

    public void resendVerificationEmail(final RequestListener listener, final String emailId) {
        final ResendVerificationEmailRetrofitRequest resendVerificationEmailRetrofitRequest = new ResendVerificationEmailRetrofitRequest(emailId);
        mSpiceManager.execute(resendVerificationEmailRetrofitRequest, listener);
    }

    /**
     * emailId and verificationId are passed to the request in that order.
     */
    public void verifyEmailId(final RequestListener listener, final String emailId, final String verificationId) {
        final VerifyEmailRetrofitRequest verifyEmailRetrofitRequest = new VerifyEmailRetrofitRequest(emailId, verificationId);
        mSpiceManager.execute(verifyEmailRetrofitRequest, listener);
    }

    public void validateEmailAddress(final RequestListener listener, final String emailId) {
        final ValidateEmailAddressRetrofitRequest validateEmailAddressRetrofitRequest = new ValidateEmailAddressRetrofitRequest(emailId);
        mSpiceManager.execute(validateEmailAddressRetrofitRequest, listener);
    }

    /**
     * The lookup runs from the gateway id alone, with no place id supplied.
     */
    public void findPlaceByGateway(final RequestListener listener, final String gatewayId) {
        final FindPlaceByGatewayRetrofitRequest findPlaceByGatewayRetrofitRequest = new FindPlaceByGatewayRetrofitRequest(gatewayId);
        mSpiceManager.execute(findPlaceByGatewayRetrofitRequest, listener);
    }

    /**
     * Unpairing needs only the gateway id, whereas pairGateway also takes the place id.
     */
    public void unPairGateway(final RequestListener listener, final String gatewayId) {
        final UnpairGatewayRetrofitRequest unpairGatewayRetrofitRequest = new UnpairGatewayRetrofitRequest(gatewayId);
        mSpiceManager.execute(unpairGatewayRetrofitRequest, listener);
    }

    /**
     * Parameters arrive as (sensorId, jsonObject), but the request takes (jsonObject, sensorId);
     * setThresholds instead receives them already in the request's order.
     */
    public void setContactThresholds(final RequestListener listener, final String sensorId, final JsonObject jsonObject) {
        final SetContactThresholdsRetrofitRequest setContactThresholdsRetrofitRequest = new SetContactThresholdsRetrofitRequest(jsonObject, sensorId);
        mSpiceManager.execute(setContactThresholdsRetrofitRequest, listener);
    }

    /**
     * Builds SetFunctionalTypeRetrofitRequest, and swaps the arguments to (jsonObject,
     * locationId), as setContactThresholds does.
     */
    public void updateFunctionalType(final RequestListener listener, final String locationId, final JsonObject jsonObject) {
        final SetFunctionalTypeRetrofitRequest setFunctionalTypeRetrofitRequest = new SetFunctionalTypeRetrofitRequest(jsonObject, locationId);
        mSpiceManager.execute(setFunctionalTypeRetrofitRequest, listener);
    }

    /**
     * Uses the same swap: (sensorId, jsonObject) come in and (jsonObject, sensorId) go to the
     * request.
     */
    public void postSensorCommand(final RequestListener listener, final String sensorId, final JsonObject jsonObject) {
        final PostSensorCommandRetrofitRequest postSensorCommandRetrofitRequest = new PostSensorCommandRetrofitRequest(jsonObject, sensorId);
        mSpiceManager.execute(postSensorCommandRetrofitRequest, listener);
    }

    /**
     * The caller builds the accept-terms JSON body, and it is passed to the request unchanged.
     */
    public void saveAcceptTerms(final RequestListener listener, final JsonObject body) {
        final SaveAcceptTermsRetrofitRequest saveAcceptTermsRetrofitRequest = new SaveAcceptTermsRetrofitRequest(body);
        mSpiceManager.execute(saveAcceptTermsRetrofitRequest, listener);
    }
}
