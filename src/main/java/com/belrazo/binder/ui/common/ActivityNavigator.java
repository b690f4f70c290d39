/*
 * Builds Intents for the app's screens and starts them from a caller-supplied Context, using
 * static entry points only. A static SparseArray maps integer codes to Activity classes; it is
 * filled when the class loads and can be changed through putActivityClass. Several entries look up
 * codes 8, 15, 22 and 23 in it, so re-registering a code changes where they go. Page-view,
 * attachment, sign and some flow entries go through check2FAAndStart, which waits for a binder's
 * 2FA listener when one is registered and otherwise starts at once. navigateToFlow and
 * navigateToHalfFlow pick a detail fragment by the flow's base object type, pack a BinderFlowVO
 * into its arguments and host it in the code-8 activity or in HalfFlowDetailActivity.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.FragmentStateHelper;
import com.belrazo.binder.ui.billing.YourPlanActivity;
import com.belrazo.binder.ui.calendar.CalendarActivity;
import com.belrazo.binder.ui.call.uc.IncomingCallActivity;
import com.belrazo.binder.ui.call.uc.dialpad.ContactListFragment;
import com.belrazo.binder.ui.call.uc.dialpad.DialpadFragment;
import com.belrazo.binder.ui.contacts.ContactsActivity;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.flow.positioncomment.CommentFragment;
import com.belrazo.binder.ui.flow.feed.FeedFragment;
import com.belrazo.binder.ui.flow.file.FileFlowFragment;
import com.belrazo.binder.ui.flow.file2.FileDetailFragment;
import com.belrazo.binder.ui.flow.meet.MeetDetailsFragment;
import com.belrazo.binder.ui.flow.signature.SignatureDetailsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.invitation.InviteActivity;
import com.belrazo.binder.ui.login.LoginActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.meet.ring.MeetRingManager;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.search.binder.BinderSearchActivity;
import com.belrazo.binder.ui.search.global.GlobalSearchActivity;
import com.belrazo.binder.ui.shelf.CategoriesActivity;
import com.belrazo.binder.ui.todo.TodoDetailActivity;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Every member is static, and the only state is the code-to-class registry below.
 */
public class ActivityNavigator {
    private static final String TAG = ActivityNavigator.class.getSimpleName();

    /**
     * Shared registry consulted by getActivityClass. Keys are sparse: codes 11 to 14, 16, 19 and
     * 21 are never registered at load, so lookups for them return null unless putActivityClass
     * adds them later.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<Class>();

    static {
        activityClasses.put(0, BinderActivity.class);
        activityClasses.put(1, BinderSearchActivity.class);
        activityClasses.put(2, MXFileBrowserActivity.class);
        activityClasses.put(3, InviteActivity.class);
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(6, MultiImagePickerActivity.class);
        activityClasses.put(7, PagerActivity.class);
        // Code 8 is the host for fragment screens. navigateToPrimaryFragment,
        // openDialPadForResult, both callee pickers and navigateToFlow look it up by code instead
        // of naming the class.
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        // Codes 15, 22 and 23 are read by navigateToCategories, navigateToCalendar and
        // navigateToContacts, which log and return when the lookup is null.
        activityClasses.put(15, CategoriesActivity.class);
        activityClasses.put(17, IncomingCallActivity.class);
        activityClasses.put(18, TodoDetailActivity.class);
        activityClasses.put(20, LoginActivity.class);
        activityClasses.put(22, CalendarActivity.class);
        activityClasses.put(23, ContactsActivity.class);
    }

    /**
     * get the Activity class for the special activityCode
     *
     * @param activityCode the code of the Activity
     * @return the Activity class for the special activityCode
     */
    public static Class getActivityClass(int activityCode) {
        // Returns null for a code that was never registered. Callers that start an Intent from the
        // result must either check for null, as navigateToCategories does, or rely on the code
        // being registered.
        return activityClasses.get(activityCode);
    }

    /**
     * bind Activity class with the Activity code
     *
     * @param activityCode  The code of the Activity
     * @param theClass      The Activity class
     */
    public static void putActivityClass(int activityCode, Class theClass) {
        // Replaces any class already stored under the same code. Registering another class under
        // 8, for example, redirects every code-8 lookup in this class. navigateToDialpad is not
        // affected because it names MXStackActivity directly.
        activityClasses.put(activityCode, theClass);
    }



    /**
     * open binder activity with the binder info
     */
    public static void navigateToBinderWithVO(Context context, UserBinderVO value, Bundle extras) {
        Log.i(TAG, "navigateToBinder, context = {}, value = {}", context, value);
        if (context != null) {
            // The binder view object is wrapped with Parceler under "UserBinderVO" before the
            // caller's extras are merged. An extra with the same key in extras would therefore
            // replace it, because putExtras overwrites matching keys.
            Intent intent = BinderActivity.createIntent(context);
            intent.putExtra("UserBinderVO", Parcels.wrap(value));

            if (extras != null) {
                intent.putExtras(extras);
            }
            context.startActivity(intent);
        }
    }
    /**
     * goto main page
     */
    public static void navigateToNewPrivateChat(Context context, InviteesVO inviteesVO){
        Log.i(TAG, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);
        if (context != null) {
            // Opens the private chat through MainActivity with a zero long argument and
            // quickComment fixed to false. navigateToNewPrivateChatDirectly differs only in
            // forwarding its own quickComment flag, and it logs under the same message text.
            Intent intent = MainActivity.createPrivateChatIntent(context, inviteesVO, 0l, false);
            context.startActivity(intent);
        }
    }

    /**
     * Same path as navigateToNewPrivateChat, but the caller chooses the quickComment value passed
     * to MainActivity.createPrivateChatIntent.
     */
    public static void navigateToNewPrivateChatDirectly(Context context, InviteesVO inviteesVO,
                                                        boolean quickComment) {
        Log.i(TAG, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);
        if (context != null) {
            Intent intent = MainActivity.createPrivateChatIntent(context, inviteesVO, 0l, quickComment);
            context.startActivity(intent);
        }
    }

    /**
     * Create LiveMeetActivity with the parameter
     * @param context the context
     * @param bundle    the intent EXTRA, can be null
     * @param call       the meet item, can be null
     */
    public static void navigateToLiveMeet(Context context, Meet call, Bundle bundle) {
        if (context != null) {
            // The integer passed to LiveMeetActivity.createIntent separates the entry points: 0
            // here for a Meet, 1 in navigateToLiveCall for a Call, and 2 in
            // navigateToLiveMeetWithBundle with no item. Both item-carrying paths use the same
            // "call_item" key, so the object type under that key depends on the entry point.
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 0);
            if (call != null) {
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Create LiveMeetActivity with the parameter
     * @param context the context
     * @param bundle    the intent EXTRA, can be null
     * @param call       the call parameter
     */
    public static void navigateToLiveCall(Context context, Call call, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 1);
            if (call != null) {
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Create INCOMING_CALL_ACTIVITY with the parameter
     * @param context the context
     * @param callItem       the call item to show information
     */
    public static void navigateToIncomingCall(Context context, Call callItem, Bundle intentExtras) {
        // The incoming-call screen is shown only when no meet is in progress and nothing is
        // already ringing. Otherwise the request only produces a warning. This guard runs before
        // the null-context check.
        if (!MeetManager.isMeetInProgress() && !MeetManager.isAlreadyRinging()) {
            Log.i(TAG, "navigateToIncomingCall");
            if (context != null) {
                Intent intent = IncomingCallActivity.createIntent(context, callItem);
                if (intentExtras != null) {
                    intent.putExtras(intentExtras);
                }
                context.startActivity(intent);
            }
        } else {
            Log.w(TAG, "navigateToIncomingCall: meet existing");
        }
    }

    public static void navigateToRing(Context context, Board meet, MeetRingManager.RingType ringType) {
        // Same guard as navigateToIncomingCall. meet is dereferenced on both branches, by
        // fromEntity when starting and by getMeetSessionKey when busy, so it must not be null.
        if (!MeetManager.isMeetInProgress() && !MeetManager.isAlreadyRinging()) {
            Log.i(TAG, "navigateToRing");
            if (context != null) {
                Intent intent = MeetRingActivity.newIntent(context);
                // setFlags replaces any existing flags with NEW_TASK, which lets the ring screen
                // start from a non-Activity context such as a service or the application.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserBinderVO value = new UserBinderVO();
                value.fromEntity(meet);
                intent.putExtra("UserBinderVO", Parcels.wrap(value));
                // The ring type is stored as a serializable enum extra next to the wrapped
                // UserBinderVO built from the meet board.
                intent.putExtra("ring_type", ringType);
                context.startActivity(intent);
            }
        } else {
            Log.w(TAG, "navigateToRing: meet existing");
            // When a meet or ring is already active, the ring screen is not opened. The meet's
            // session key is passed to MeetManager.checkReceivedCall instead.
            MeetManager.checkReceivedCall(meet.getMeetSessionKey());
        }
    }

    /**
     * create the from search binder
     * @param context   the context
     * @param binder    the binder
     * @param boardId    the cur groudId
     * @param tab            the tab type
     * @param feed       which feed selected
     * @param todo       which todo selected
     */
    public static void navigateToSearchResult(Context context, Board binder, String boardId, int tab, Feed feed, TodoItem2 todo) {
        Log.i(TAG, "navigateToSearchResult, context = {}, binder = {}, boardId = {}, " +
                "tab = {}, feed = {}", context, binder, boardId, tab, feed);
        if (context != null) {
            Intent searchBinderIntent = MainActivity.createSearchedBinderIntent(context, binder, boardId, tab, feed, todo);
            context.startActivity(searchBinderIntent);
        }
    }
    /**
     * go to page with userBinder
     * @param context   the context
     * @param userBinder    the user binder
     */
    public static void navigateToUserBinder(Context context, Board userBinder){
        Log.i(TAG, "navigateToBinder, context = {}", context);
        if (context != null) {
            // Opening a binder is routed through MainActivity rather than BinderActivity, and the
            // Board is handed to createOpenBinderIntent as is.
            Intent updateTimeline = MainActivity.createOpenBinderIntent(context, userBinder);
            context.startActivity(updateTimeline);
        }
    }

    /**
     * goto main page
     * @param context the context
     * @param srcIntent   the intent may contain the Extra data
     */
    public static void navigateToTimeline(Context context, Intent srcIntent){
        Log.i(TAG, "navigateToTimeline, context = {}, srcIntent = {}", context, srcIntent);
        if (context != null) {
            // srcIntent is given to MainActivity.createMainIntent, which decides what to carry
            // over from it. This method adds nothing of its own.
            Intent updateTimeline = MainActivity.createMainIntent(context, srcIntent);
            context.startActivity(updateTimeline);
        }
    }

    /**
     * goto login page
     * @param context the context
     * @param srcIntent   the intent may contain the Extra data
     */
    public static void navigateToLogin(Context context, Intent srcIntent){
        Log.i(TAG, "navigateToLogin, context = {}, srcIntent = {}", context, srcIntent);
        if (context != null) {
            Intent login = LoginActivity.newIntent(context, srcIntent);
            context.startActivity(login);
        }
    }

    /**
     * goto login page
     * @param context the context
     */
    public static void navigateToLoginAfterSignedOut(Context context, Intent srcIntent){
        Log.i(TAG, "navigateToLoginAfterSignedOut, context = {}", context);
        if (context != null) {
            // With no source intent, a clear-task login intent is used. With one, LoginActivity
            // builds an intent that takes extras from it.
            context.startActivity(srcIntent == null ? LoginActivity.newClearTaskIntent(context) :
                    LoginActivity.newIntentWithExtras(context, srcIntent));
        }
    }

    /**
     * goto global search page
     * @param context the context
     */
    public static void navigateToGlobalSearch(Context context){
        Log.i(TAG, "navigateToGlobalSearch, context = {}", context);
        if (context != null) {
            Intent searchGlobal = GlobalSearchActivity.createIntent(context);
            context.startActivity(searchGlobal);
        }
    }

    /**
     * open page view with openedPage
     */
    public static void navigateToPageView(Context context, Board2 binder, EntityBase openedPage){
        Log.i(TAG, "navigateToPageView()");
        // Only Page and BinderFile entities pass. A null openedPage fails both instanceof tests
        // and is rejected the same way. The type check runs before the context check, so a wrong
        // type is logged and ignored even with a valid context.
        if(!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)){
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getPageIntent(context, binder, openedPage);
            // The binder's object id is the key for the 2FA lookup, so binder must not be null.
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with openedPage
     */
    public static void navigateToPageViewWithRefresh(Context context, Board2 binder, EntityBase openedPage, boolean refresh) {
        Log.i(TAG, "navigateToPageView()");
        if(!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)){
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getPageIntent(context, binder, openedPage);
            // The "@pageview_refresh@" extra is added only when refresh is true. When refresh is
            // false the key is absent rather than false.
            if (refresh)
                intent.putExtra("@pageview_refresh@", true);
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Starts intent either at once or after a 2FA listener approves. The listener is found through
     * ActionListenerManager under binderId and "ChatController". The stored object is cast to
     * ChatControllerImpl, so an object of another type under that key would throw
     * ClassCastException.
     */
    private static void check2FAAndStart(Context context, String binderId, final Intent intent) {
        Log.i(TAG, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
        // The start is deferred to the listener's callback only when both the controller and its
        // 2FA listener exist. Either being null falls through to an immediate start.
        if (chatController != null && chatController.get2FAActionListener() != null) {
            ActionListener<ApiCallback<Boolean>> listener = chatController.get2FAActionListener();
            // The listener receives the Activity's root content view, or null when context is not
            // an Activity, for example an application context.
            View view = null;
            if (context != null && context instanceof Activity)
                view = ((Activity) context).findViewById(android.R.id.content);
            listener.onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "check2FA: onCompleted() called with: result = {}", result);
                    // The intent is started only for a true result. A false result leaves the
                    // screen unopened, and because result is unboxed here a null result would
                    // throw NullPointerException.
                    if (result)
                        context.startActivity(intent);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On error the intent is dropped. Nothing is started and the failure is only
                    // logged.
                    Log.e(TAG, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "check2FA: No 2FA required");
            // When no 2FA listener is registered for this binder, the intent starts immediately.
            context.startActivity(intent);
        }
    }

    /** open page view with openedAttachment
     */
    public static void navigateToAttachmentsPageViewFromTransaction(Context context, Board2 binder, Transaction transaction, EntityBase openedAttachment){
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if(!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)){
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            // getFlowAttachmentIntent is called with a Transaction here and with a Flow in the
            // next method, so PagerActivity supplies an overload for each owner type.
            Intent intent = PagerActivity.getFlowAttachmentIntent(context, binder, transaction, openedAttachment);

            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /** open page view with openedAttachment
     */
    public static void navigateToAttachmentsPageViewFromFlow(Context context, Board2 binder, Flow flow, EntityBase openedAttachment){
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if(!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)){
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getFlowAttachmentIntent(context, binder, flow, openedAttachment);

            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /** open page view with openedAttachment
     */
    public static void navigateToAttachmentsPageViewFromTodo(Context context, Board2 binder, TodoItem2 todo, EntityBase openedAttachment){
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if(!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)){
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getTodoAttachmentIntent(context, binder, todo, openedAttachment);

            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with page or file
     */
    public static void navigateToCommentAtPageView(Context context, Board2 binder, Folder2 parentFolder, EntityBase entity){
        // Delegates with null args, so PagerActivity.getFolderEntityIntent gets no extra
        // arguments.
        navigateToCommentAtPageViewWithArgs(context, binder, parentFolder, entity, null);
    }

    /**
     * open page view with page or file
     */
    public static void navigateToCommentAtPageViewWithArgs(Context context, Board2 binder, Folder2 parentFolder, EntityBase entity, Bundle args){
        Log.i(TAG, "navigateToCommentAtPageView()");
        if(!(entity instanceof Page) && !(entity instanceof BinderFile)){
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            // args are forwarded to PagerActivity. navigateToFlow uses this path for file flows
            // when page preview is on, passing its flow arguments through.
            Intent intent = PagerActivity.getFolderEntityIntent(context, binder, parentFolder, entity, args);
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with page or file
     */
    public static void navigateToAnnotationAtPageView(Context context, Board2 binder, EntityBase entity, boolean fromSDK){
        Log.i(TAG, "navigateToAnnotationAtPageView()");
        if(!(entity instanceof Page) && !(entity instanceof BinderFile)){
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            // fromSDK is forwarded unchanged to PagerActivity.getAnnotationIntent.
            Intent intent = PagerActivity.getAnnotationIntent(context, binder, entity, fromSDK);
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with file
     */
    public static void navigateToSignAtFile(Context context, Board2 binderObject, SignatureFile signatureFile, boolean fromSDK){
        // There is no instanceof guard here because the parameter is already a SignatureFile.
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, fromSDK);
        if (context != null) {
            // The three sign entries differ by stage. This one uses SIGN,
            // navigateToSignAtFileWithOptions uses VIEW, and navigateToContinuePrepareSignAtFile
            // uses PREPARING.
            Intent intent = PagerActivity.getSignIntent(context, binderObject, signatureFile, PagerActivity.SignStage.SIGN, fromSDK, false, null);
            check2FAAndStart(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * open page view with file
     */
    public static void navigateToSignAtFileWithOptions(Context context, Board2 binderObject, SignatureFile signatureFile, boolean fromSDK, boolean autoEnableComment, Bundle bundle) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}", context, binderObject, signatureFile, fromSDK, autoEnableComment);
        if (context != null) {
            // Opens the signature file in the VIEW stage with the caller's comment flag and extra
            // bundle. navigateToFlow calls this for signature flows with autoEnableComment set to
            // true.
            Intent intent = PagerActivity.getSignIntent(context, binderObject, signatureFile, PagerActivity.SignStage.VIEW, fromSDK, autoEnableComment, bundle);
            check2FAAndStart(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * open page view with file
     */
    public static void navigateToSignAtFileWithoutComment(Context context, Board2 binderObject, SignatureFile signatureFile, boolean fromSDK) {
        // This is navigateToSignAtFileWithOptions with comments not auto-enabled and no extra
        // bundle.
        navigateToSignAtFileWithOptions(context, binderObject, signatureFile, fromSDK, false, null);
    }

    /**
     * open page view with file
     */
    public static void navigateToContinuePrepareSignAtFile(Context context, Board2 binderObject, SignatureFile signatureFile, boolean fromSDK){
        Log.i(TAG, "navigateToContinuePrepareSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, fromSDK);
        if (context != null) {
            Intent intent = PagerActivity.getSignIntent(context, binderObject, signatureFile, PagerActivity.SignStage.PREPARING, fromSDK, false, null);
            check2FAAndStart(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * open page view with page or file
     */
    public static void navigateToEditAtPageView(Context context, Board2 binder, EntityBase entity, boolean fromSDK){
        Log.i(TAG, "navigateToEditAtPageView()");
        if(!(entity instanceof Page) && !(entity instanceof BinderFile)){
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            // Opens the web-document editor in the page view, subject to the same entity-type
            // guard and 2FA gate as the other page-view entries.
            Intent intent = PagerActivity.getWebDocEditIntent(context, binder, entity, fromSDK);
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with page or file
     */
    public static void navigateToAutoRecordingAtPageView(Context context, Board2 binder, EntityBase entity){
        Log.i(TAG, "navigateToAutoRecordingAtPageView()");
        if(!(entity instanceof Page) && !(entity instanceof BinderFile)){
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            // The recording intent comes from PagerActivity.getRecordingIntent and, like the other
            // page-view entries, is gated by 2FA on the binder id.
            Intent intent = PagerActivity.getRecordingIntent(context, binder, entity);
            check2FAAndStart(context, binder.getObjectId(), intent);
        }
    }

    /**
     * open page view with file
     */
    public static void navigateToBinderClipAtPageView(Context context, Board binder, Folder2 binderClipFolder){
        Log.i(TAG, "navigateToBinderClipAtPageView()");
        if (context != null) {
            // Unlike the other PagerActivity entries, this starts directly, with no 2FA check and
            // no entity-type guard. It takes a Board rather than a Board2.
            Intent intent = PagerActivity.getBinderClipIntent(context, binder, binderClipFolder);
            context.startActivity(intent);
        }
    }


    /**
     * create LIVE_MEET_ACTIVITY with bundle
     * @param context the context
     * @param bundle the bundle saved some config for the meet
     */
    public static void navigateToLiveMeetWithBundle(Context context, Bundle bundle) {
        if (context != null) {
            // Mode 2 carries only the configuration bundle, with no "call_item" extra.
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 2);
            context.startActivity(intent);
        }
    }

    /**
     * bring up meet window
     */
    public static void navigateToLiveMeetTask() {
        // Uses the application context from BinderAppDelegate, so no caller context is needed.
        // NEW_TASK is required for starting from a non-Activity context. CLEAR_TOP clears any
        // activities above an existing LiveMeetActivity in its task.
        Intent intent = new Intent(BinderAppDelegate.getContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BinderAppDelegate.getContext().startActivity(intent);
    }

    public static void navigateToExit(Context context) {
        // Delegates entirely to ExitActivity.start, with no null check here.
        ExitActivity.start(context);
    }

    public static void navigateToLiveMeetPanel (Context context, int panel_type, int liveaction) {
        if (context != null) {
            // The last argument (0, 1 or 2) is the only difference between the three panel
            // entries. panel_type and liveaction pass through unchanged.
            Intent intent = LiveMeetActivity.createFloatingIntent(context, panel_type, liveaction, 0);
            context.startActivity(intent);
        }

    }
    public static void navigateToLiveMeetPanelSecond (Context context, int panel_type, int liveaction) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, panel_type, liveaction, 1);
            context.startActivity(intent);
        }

    }
    public static void navigateToLiveMeetPanelThird (Context context, int panel_type, int liveaction) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, panel_type, liveaction, 2);
            context.startActivity(intent);
        }

    }

    public static void navigateToBinderSearch(Context context, Board2 object){
        Log.i(TAG, "navigateToBinderSearch()");
        if (context != null) {
            // The binder's search screen is built by BinderSearchActivity.createIntent from the
            // Board2.
            Intent intent = BinderSearchActivity.createIntent(context, object);
            context.startActivity(intent);
        }
    }

    public static void navigateToBilling(Context context) {
        Log.i(TAG, "navigateToBilling()");
        if (context != null) {
            // ActivityUtils starts YourPlanActivity by class, so the billing screen does not
            // depend on the code registry.
            ActivityUtils.startActivity(context, YourPlanActivity.class);
        }


    }

    /** open Primary with fragment
     */
    public static void navigateToPrimaryFragment(Context context, Class<? extends Fragment> fragmentClazz, Bundle argument) {
        // Hosts any fragment in the activity registered under code 8, so it relies on that code
        // being registered. There is no null check on context.
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);
        // fragmentClazz is dereferenced before the emptiness check, so it must not be null.
        String clazz = fragmentClazz.getName();
        if(!TextUtils.isEmpty(clazz)){
            intent.putExtra("primary_fragment_clazz", clazz);
        }
        if(argument != null){
            // The fragment's arguments travel as a nested Bundle under "primary_fragment_args" for
            // the host activity to pass on.
            intent.putExtra("primary_fragment_args", argument);
        }

        context.startActivity(intent);
    }

    public static void navigateToDialpad(Context context, Bundle args) {
        // Names MXStackActivity directly instead of looking up code 8, so replacing code 8 through
        // putActivityClass does not change where the dial pad opens.
        ActivityUtils.startFragment(context, MXStackActivity.class, DialpadFragment.class, args);
    }

    /** open the dial pad, its result goes to target under request code 121 like the callee pickers
     */
    public static void openDialPadForResult(Context context, Fragment target) {
        Log.i(TAG, "openDialPadForResult");
        // The result returns to target under request code 121. The dial pad fragment gets no
        // arguments.
        ActivityUtils.startFragmentForResult(context, target, 121, getActivityClass(8), DialpadFragment.class.getName(), null);
    }

    /** open CATEGORIES_ACTIVITY
     */
    public static void navigateToCategories(Context context, boolean showBack){
        Log.i(TAG, "navigateToCategories()");
        Class activityClass = getActivityClass(15);
        if(activityClass == null){
            Log.w(TAG, "navigateToCategories(), cannot find CATEGORIES_ACTIVITY!");
            return;
        }
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("showBack", showBack);
        // NEW_TASK lets this run from any context. The same flag is added by navigateToCalendar
        // and navigateToContacts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /** open CALENDAR_ACTIVITY
     */
    public static void navigateToCalendar(Context context, boolean showBack){
        Log.i(TAG, "navigateToCalendar()");
        Class activityClass = getActivityClass(22);
        if(activityClass == null){
            Log.w(TAG, "navigateToCalendar(), cannot find CALENDAR_ACTIVITY!");
            return;
        }
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("showBack", showBack);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /** open CONTACTS_ACTIVITY
     */
    public static void navigateToContacts(Context context, Bundle args){
        Log.i(TAG, "navigateToContacts()");
        Class activityClass = getActivityClass(23);
        if(activityClass == null){
            Log.w(TAG, "navigateToContacts(), cannot find CONTACTS_ACTIVITY!");
            return;
        }
        Intent intent = new Intent(context, activityClass);
        // The caller's bundle is copied into the intent's extras as is, with no keys added.
        intent.putExtras(args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** select contact as callee
     */
    public static void selectCallee(Context context, Fragment target) {
        Log.i(TAG, "selectCallee");
        Bundle args = new Bundle();
        // "select_callee" puts the contact list into picking mode. The result uses request code
        // 121, the same as the dial pad and selectBelrazoCallee, so target handles all three under
        // that code.
        args.putBoolean("select_callee", true);
        ActivityUtils.startFragmentForResult(context, target, 121, getActivityClass(8), ContactListFragment.class.getName(), args);
    }

    /** select contact as callee
     */
    public static void selectBelrazoCallee(Context context, Fragment target) {
        Log.i(TAG, "selectBelrazoCallee");
        Bundle args = new Bundle();
        args.putBoolean("select_callee", true);
        // Organisation membership and name are read from the profile service when this is called
        // and passed to ContactsFragment as arguments.
        BinderService service = MyProfileInteractorImpl.getInstance();
        args.putBoolean("is_org_member", service.isOrgMember());
        args.putString("org_name", service.getOrgName());
        ActivityUtils.startFragmentForResult(context, target, 121, getActivityClass(8), ContactsFragment.class.getName(), args);
    }

    public static void navigateToWebBrowser(Context context, String url) {
        Log.i(TAG, "navigateToWebBrowser");
        // FragmentStateHelper builds the browser intent from url. There is no null check on
        // context here.
        Intent intent = FragmentStateHelper.createBrowserIntent(context, url);
        context.startActivity(intent);
    }

    /**
     * feed must not be null. Its flow may be null, in which case navigateToFlow logs and returns.
     * Only feeds of type 102 also carry a wrapped BinderFeedVO, and page preview is always on for
     * this entry.
     */
    public static void navigateToFeedFlow(Context context, Feed feed, boolean arg_flow_detail_show_keyboard) {
        Bundle args = new Bundle();

        Flow flow = feed.getFlow();

        if (feed.getType() == 102) {
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.fromEntity(feed);
            args.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        }

        args.putBoolean("arg_flow_detail_show_keyboard", arg_flow_detail_show_keyboard);

        navigateToFlow(context, flow, args, true);
    }

    /**
     * Page preview stays on, so file and signature flows open in the page view instead of the
     * detail fragment.
     */
    public static void navigateToFlowDetail (Context context, Flow flow, boolean arg_flow_detail_show_keyboard) {
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", arg_flow_detail_show_keyboard);
        navigateToFlow(context, flow, args, true);
    }

    /**
     * Forwards the preview choice and always passes false for showing the binder name.
     */
    public static void navigateToFlowDetailWithPreview (Context context, Flow flow, boolean arg_flow_detail_show_keyboard, boolean showPagePreview) {
        navigateToFlowDetailWithOptions(context, flow, arg_flow_detail_show_keyboard, showPagePreview, false);
    }

    public static void navigateToFlowDetailWithOptions(Context context, Flow flow, boolean arg_flow_detail_show_keyboard, boolean showPagePreview, boolean arg_flow_detail_show_binder_name) {
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", arg_flow_detail_show_keyboard);
        args.putBoolean("arg_flow_detail_show_binder_name", arg_flow_detail_show_binder_name);
        navigateToFlow(context, flow, args, showPagePreview);
    }

    /**
     * The caller's args are used as is, and page preview is on.
     */
    public static void navigateToFlowWithArgs (Context context, Flow flow, Bundle args) {
        navigateToFlow(context, flow, args, true);
    }

    /**
     * Chooses where a flow opens. With preview on, file types 20 and 70 and signature type 50 go
     * to the page view and return early. Other types map through the switch to a detail fragment
     * hosted by the code-8 activity. A type outside the switch starts nothing unless the "x"
     * override applies.
     */
    public static void navigateToFlow(Context context, Flow flow, Bundle args, boolean showPagePreview) {
        Log.i(TAG, "navigateToFlow");
        if(flow == null){
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return;
        }

        // clazz stays null for types the switch does not list. The start block at the end then
        // does nothing.
        String clazz = null;
        // flowTag is passed on only by the type-60 path. The other types start a plain intent
        // without a tag.
        String flowTag = AbsFlowDetailsFragment.TAG;

        int flowType = flow.getBaseObjectType();

        if (showPagePreview) {
            // file flows open straight in the page view
            if (flowType == 20 || flowType == 70) {
                // The flow's title is used as the binder id throughout this method, both for these
                // objects and as the 2FA key for the fragment path.
                Board2 objectBinder = new Board2();
                objectBinder.setObjectId(flow.getTitle());
                Folder2 parentFolder = null;
                EntityBase entity = flow.getBaseObject();
                BinderFile binderFile = null;
                // A Page contributes its file, and a BinderFile is used directly. Any other entity
                // type leaves binderFile and parentFolder null.
                if (entity instanceof Page) {
                    binderFile = ((Page) entity).getFile();
                } else if (entity instanceof BinderFile) {
                    binderFile = (BinderFile) entity;
                }
                if(binderFile != null) {
                    parentFolder = binderFile.getParent();
                    if (parentFolder != null) {
                        parentFolder.setObjectId(flow.getTitle());
                    }
                }
                // entity must not be null. If it is neither a Page nor a BinderFile, for example a
                // type-20 flow with another base object, the page-view guard logs and returns, and
                // the early return here skips the fragment fallback.
                entity.setObjectId(flow.getTitle());
                navigateToCommentAtPageViewWithArgs(context, objectBinder, parentFolder, entity, args);
                return;
            }
            if (flowType == 50) {
                Board2 objectBinder = new Board2();
                objectBinder.setObjectId(flow.getTitle());
                EntityBase entity = flow.getBaseObject();
                entity.setObjectId(flow.getTitle());
                // Only a SignatureFile opens, in VIEW stage with comments auto-enabled. Any other
                // base object returns here with nothing started and no log.
                if (entity instanceof SignatureFile) {
                    SignatureFile file = (SignatureFile) entity;
                    navigateToSignAtFileWithOptions(context, objectBinder, file, false, true, args);
                }
                return;
            }
        }

        switch (flowType) {
            case 20:
                clazz = FileDetailFragment.class.getName();
                flowTag = FileDetailFragment.TAG;
                break;

            case 70:
                clazz = FileFlowFragment.class.getName();
                flowTag = FileFlowFragment.FRAGMENT_TAG;
                break;

            case 10:
                clazz = FeedFragment.class.getName();
                flowTag = FeedFragment.TAG;
                break;

            case 30:
                clazz = CommentFragment.class.getName();
                flowTag = CommentFragment.TAG;
                break;
            case 0:
                clazz = TodoDetailsFragment.class.getName();
                flowTag = TodoDetailsFragment.TAG;
                break;
            case 40:
                clazz = TodoDetailFragment.class.getName();
                flowTag = TodoDetailFragment.TAG;
                break;

            case 80:
                clazz = TransactionDetailsFragment.class.getName();
                flowTag = TransactionDetailsFragment.TAG;
                break;

            case 50:
                clazz = SignatureDetailsFragment.class.getName();
                flowTag = SignatureDetailsFragment.TAG;
                break;

            case 60:
                clazz = MeetDetailsFragment.class.getName();
                flowTag = MeetDetailsFragment.TAG;
                break;
        }

        // An empty item id combined with an "x" key in args forces CommentFragment regardless of
        // type. For example, an unlisted type 99 with no item id and args containing "x" still
        // opens CommentFragment.
        if (TextUtils.isEmpty(flow.getItemId()) && args != null && args.containsKey("x")) {
            clazz = CommentFragment.class.getName();
            flowTag = CommentFragment.TAG;
        }

        // The flow is snapshotted into a view object that the fragment receives through its
        // arguments.
        BinderFlowVO value = new BinderFlowVO();
        value.fromEntity(flow);

        // From here on args is never null, even for entries that passed none.
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("BinderFlowVO", Parcels.wrap(value));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);

        if(clazz != null) {
            if (flowType == 60) {
                // Meet flows start for result with request code 133 and the fragment tag. context
                // is cast to Activity, so this type needs an Activity context or it throws
                // ClassCastException.
                ActivityUtils.startFragmentForResultWithTag((Activity) context, 133,
                        getActivityClass(8), clazz, args, flowTag);
            } else {
                Intent intent = new Intent(context, getActivityClass(8));
                if(!TextUtils.isEmpty(clazz)){
                    intent.putExtra("primary_fragment_clazz", clazz);
                }
                if(args != null){
                    intent.putExtra("primary_fragment_args", args);
                }
                // An application context cannot start an activity without NEW_TASK, so the flag is
                // added only in that case.
                if (context instanceof Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Only file types 20 and 70 and comment type 30 are gated by 2FA, keyed by the
                // flow title. Type 10, for example, starts directly.
                if (flowType == 20 || flowType == 70 || flowType == 30) {
                    check2FAAndStart(context, flow.getTitle(), intent);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Same fragment choice as navigateToFlow but with no page-preview shortcut, and hosted in
     * HalfFlowDetailActivity. Types 0 and 80 have no entry here, so they start nothing unless the
     * "x" override applies.
     */
    public static void navigateToHalfFlow(Context context, Flow flow, Bundle args) {
        Log.i(TAG, "navigateToHalfFlow");
        if(flow == null){
            Log.w(TAG, "navigateToHalfFlow: no binder flow object!");
            return;
        }

        String clazz = null;
        String flowTag = AbsFlowDetailsFragment.TAG;

        int flowType = flow.getBaseObjectType();

        switch (flowType) {
            case 20:
                clazz = FileDetailFragment.class.getName();
                flowTag = FileDetailFragment.TAG;
                break;

            case 70:
                clazz = FileFlowFragment.class.getName();
                flowTag = FileFlowFragment.FRAGMENT_TAG;
                break;

            case 10:
                clazz = FeedFragment.class.getName();
                flowTag = FeedFragment.TAG;
                break;

            case 30:
                clazz = CommentFragment.class.getName();
                flowTag = CommentFragment.TAG;
                break;

            case 40:
                clazz = TodoDetailFragment.class.getName();
                flowTag = TodoDetailFragment.TAG;
                break;

            case 50:
                clazz = SignatureDetailsFragment.class.getName();
                flowTag = SignatureDetailsFragment.TAG;
                break;

            case 60:
                clazz = MeetDetailsFragment.class.getName();
                flowTag = MeetDetailsFragment.TAG;
                break;
        }

        if (TextUtils.isEmpty(flow.getItemId()) && args != null && args.containsKey("x")) {
            clazz = CommentFragment.class.getName();
            flowTag = CommentFragment.TAG;
        }

        BinderFlowVO value = new BinderFlowVO();
        value.fromEntity(flow);

        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("BinderFlowVO", Parcels.wrap(value));
        // These flags tell the fragment to hide its base information and lay itself out as a
        // half-height panel.
        args.putBoolean("arg_flow_show_base_info", false);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("arg_flow_show_is_half", true);
        if(clazz != null) {

            // Every half-flow type is started with its tag, and there is no 2FA check, request
            // code or null-context check on this path.
            ActivityUtils.startFragmentWithTag(context, HalfFlowDetailActivity.class,
                    clazz, args, flowTag);
        }
    }

}
