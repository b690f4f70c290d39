/*
 * Hosts one page-view fragment and provides static builders for the intents that open it. Each
 * builder stores the binder id, a parcel-wrapped reference to a file or page holding only its
 * object id and item id, and mode flags such as annotation, signing, web-doc editing or recording.
 * On first creation the launching intent's extras become the fragment's arguments. On resume and
 * on each new intent, processIntentExtras reads the mode flags, calls the matching fragment method
 * and removes most flags so each acts once. Back presses go to the fragment first, and it can keep
 * the activity open.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class PagerActivity extends BaseActivity {

    /**
     * Tag for the warnings the attachment builders log when they return null.
     */
    private static final String logTag = PagerActivity.class.getSimpleName();

    /**
     * getSignIntent turns each stage into its own boolean extra. processIntentExtras later reads
     * that extra to choose between startLocalSigning, startMySign or startMySignPage, and
     * openSignFile.
     */
    public enum SignStage {

        /**
         * Continue preparing the document for signing.
         */
        PREPARING,

        /**
         * It is the user's turn to sign the document.
         */
        SIGN,

        /**
         * View the signed document.
         */
        VIEW

    }

    /**
     * The single content fragment. It is created on first launch, or found again in the content
     * container after recreation, so processIntentExtras and onBackPressed always reach the
     * instance on screen. It is held as the base type and cast to PageViewFragment for most calls.
     */
    private BasePageViewFragment pageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);
        // A null state means first creation. On recreation the fragment manager has already
        // restored the fragment, so adding another would stack a second copy; instead the existing
        // one is looked up by container id.
        if (savedInstanceState == null) {
            pageFragment = (BasePageViewFragment) Fragment
            .instantiate(this, PageViewFragment.class.getName());

            Bundle bundle = null;

            Intent intent = getIntent();
            if (intent != null) {
                bundle = intent.getExtras();
            }

            FragmentUtils.addFragment(getSupportFragmentManager(), pageFragment, bundle, "PageView");
        } else {
            pageFragment =
                    (BasePageViewFragment) FragmentUtils.findFragmentById(getSupportFragmentManager(), R.id.layout_content_container);
        }

    }

    @Override
    protected boolean isHomeEnabled() {
        return true;
    }


    /**
     * Opens a binder at a file or page. A null binder throws. A null openedPage leaves out
     * "entity", so only binderId is sent. Only BinderFile and Page are wrapped; any other
     * EntityBase subtype is dropped without notice.
     */
    public static Intent getPageIntent(
            Context from,
            Board2 binder,
            EntityBase openedPage) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        // The target class comes from ActivityNavigator rather than being named here. Every
        // builder in this class uses the same lookup, so they all start whatever class it returns.
        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());
        if (openedPage != null) {
            if (openedPage instanceof BinderFile) {
                // Only the two ids are copied. The receiver rebuilds a thin entity from them, as
                // processIntentExtras does with new Page plus setItemId and setObjectId.
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedPage.getObjectId());
                binderFileVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedPage instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedPage.getObjectId());
                binderPageVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the Application. Without it, startActivity fails for callers outside an
        // activity.
        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return sIntent;
    }

    /**
     * Unlike getPageIntent, a missing binder, transaction or attachment logs a warning and returns
     * null instead of throwing, so callers must check for a null intent. The transaction is stored
     * under "transaction".
     */
    public static Intent getFlowAttachmentIntent(Context from, Board2 binder, Transaction flow, EntityBase openedAttachment) {
        Intent sIntent = null;
        if (null == binder) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return sIntent;
        }

        if (null == flow) {
            Log.w(logTag, "getStartIntent: no flow object!");
            return sIntent;
        }

        if (null == openedAttachment) {
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return sIntent;
        }

        sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedAttachment != null) {
            if (openedAttachment instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedAttachment.getObjectId());
                binderFileVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedAttachment instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedAttachment.getObjectId());
                binderPageVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }

        if (flow != null) {
            // The transaction goes through fromEntity, so more than the two ids copied for the
            // attachment is carried in the extra.
            BinderTransactionVO transactionVO = new BinderTransactionVO();
            transactionVO.fromEntity(flow);
            sIntent.putExtra("transaction", Parcels.wrap(transactionVO));
        }

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return sIntent;
    }


    /**
     * Flow overload with the same null checks and return. It stores the flow under "flow", which
     * onNewIntent treats differently: an intent carrying it restarts the screen instead of
     * updating the current fragment.
     */
    public static Intent getFlowAttachmentIntent(Context from, Board2 binder, Flow flow, EntityBase openedAttachment) {
        Intent sIntent = null;
        if (null == binder) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return sIntent;
        }

        if (null == flow) {
            Log.w(logTag, "getStartIntent: no flow object!");
            return sIntent;
        }

        if (null == openedAttachment) {
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return sIntent;
        }

        sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedAttachment != null) {
            if (openedAttachment instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedAttachment.getObjectId());
                binderFileVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedAttachment instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedAttachment.getObjectId());
                binderPageVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }

        if (flow != null) {
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.fromEntity(flow);
            sIntent.putExtra("flow", Parcels.wrap(flowVO));
        }

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return sIntent;
    }

    public static Intent getTodoAttachmentIntent(Context from, Board2 binder, TodoItem2 todo, EntityBase openedAttachment) {
        Intent sIntent = null;
        if (null == binder) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return sIntent;
        }

        if (null == todo) {
            Log.w(logTag, "getStartIntent: no todo object!");
            return sIntent;
        }

        if (null == openedAttachment) {
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return sIntent;
        }

        sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedAttachment != null) {
            if (openedAttachment instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedAttachment.getObjectId());
                binderFileVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedAttachment instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedAttachment.getObjectId());
                binderPageVO.setItemId(openedAttachment.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }

        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.fromEntity(todo);
            sIntent.putExtra("todo", Parcels.wrap(todoVO));
        }

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return sIntent;
    }


    /**
     * Opens an entity inside a folder. The folder is converted whole with fromEntity, and the
     * entity keeps only its ids. "autoEnableComment" is always set true before the caller's bundle
     * is merged.
     */
    public static Intent getFolderEntityIntent(
            Context from,
            Board2 binder,
            Folder2 folder,
            EntityBase folderEntity,
            Bundle args) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());
        if (folder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.fromEntity(folder);
            sIntent.putExtra("folder", Parcels.wrap(binderFolderVO));
        }

        if (folderEntity != null) {
            if (folderEntity instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(folderEntity.getObjectId());
                binderFileVO.setItemId(folderEntity.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (folderEntity instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(folderEntity.getObjectId());
                binderPageVO.setItemId(folderEntity.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }

        boolean autoEnableComment = true;
        sIntent.putExtra("autoEnableComment", autoEnableComment);

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The caller's bundle is merged last, so its keys overwrite same-named extras set above.
        // For example, args holding autoEnableComment=false turn the true value set earlier into
        // false.
        if (args != null) {
            sIntent.putExtras(args);
        }

        return sIntent;
    }


    /**
     * Sets autoEnableAnno, which processIntentExtras removes and uses to switch the fragment into
     * annotation mode. The entity goes under "entity", as in getPageIntent.
     */
    public static Intent getAnnotationIntent(
            Context from,
            Board2 binder,
            EntityBase openedPage,
            boolean callFromAnnotationSDK) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedPage != null) {
            if (openedPage instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedPage.getObjectId());
                binderFileVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedPage instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedPage.getObjectId());
                binderPageVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }
        sIntent.putExtra("autoEnableAnno", true);
        sIntent.putExtra("caller_annotation_sdk", callFromAnnotationSDK);

        // When the annotation SDK is the caller, the transition animation is suppressed. The same
        // boolean is also passed as an extra for the receiver.
        if(callFromAnnotationSDK) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return sIntent;
    }

    /**
     * Unlike the other builders, this one stores the target under "entity_file" or "entity_page"
     * and never under "entity", because the signing branches of processIntentExtras read only
     * those two keys. A null stage sets no stage flag, so the screen opens with no signing action.
     */
    public static Intent getSignIntent(
            Context from,
            Board2 binder,
            EntityBase openedPage,
            SignStage stage,
            boolean callFromAnnotationSDK,
            boolean autoEnableComment,
            Bundle args) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedPage != null) {
            if (openedPage instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedPage.getObjectId());
                binderFileVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity_file", Parcels.wrap(binderFileVO));
            } else if (openedPage instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedPage.getObjectId());
                binderPageVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity_page", Parcels.wrap(binderPageVO));
            }
        }

        // For example, SIGN with a BinderFile yields my_turn_to_sign=true plus entity_file, which
        // later calls startMySign with the file's signature form. PREPARING and VIEW act only when
        // entity_file is present; with a Page their flag is removed without effect.
        if(stage == SignStage.PREPARING) {
            sIntent.putExtra("continue_prep_sign", true);
        } else if(stage == SignStage.SIGN) {
            sIntent.putExtra("my_turn_to_sign", true);
        } else if(stage == SignStage.VIEW) {
            sIntent.putExtra("view_sign_file", true);
        }

        sIntent.putExtra("caller_annotation_sdk", callFromAnnotationSDK);

        if(callFromAnnotationSDK) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        sIntent.putExtra("autoEnableComment", autoEnableComment);

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (args != null) {
            sIntent.putExtras(args);
        }

        return sIntent;
    }


    /**
     * Sets autoEditWebDoc. processIntentExtras removes it and starts editing at the page, or at a
     * file's first page.
     */
    public static Intent getWebDocEditIntent(
            Context from,
            Board2 binder,
            EntityBase openedPage,
            boolean callFromAnnotationSDK) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedPage != null) {
            if (openedPage instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedPage.getObjectId());
                binderFileVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedPage instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedPage.getObjectId());
                binderPageVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }
        sIntent.putExtra("autoEditWebDoc", true);

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return sIntent;
    }

    /**
     * Sets startRecording. processIntentExtras does not read this flag; it reaches the fragment as
     * one of the arguments passed on first creation.
     */
    public static Intent getRecordingIntent(
            Context from,
            Board2 binder,
            EntityBase openedPage) {
        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getObjectId());

        if (openedPage != null) {
            if (openedPage instanceof BinderFile) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setObjectId(openedPage.getObjectId());
                binderFileVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderFileVO));
            } else if (openedPage instanceof Page) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setObjectId(openedPage.getObjectId());
                binderPageVO.setItemId(openedPage.getItemId());
                sIntent.putExtra("entity", Parcels.wrap(binderPageVO));
            }
        }
        sIntent.putExtra("startRecording", true);

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return sIntent;
    }

    /**
     * Takes a Board rather than a Board2 and stores getBoardId as binderId. It sets "binder-clip"
     * and an optional folder, and passes no entity.
     */
    public static Intent getBinderClipIntent(
            Context from,
            Board binder,
            Folder2 folder) {

        if (null == binder) { throw new IllegalArgumentException("<binder> must not be null!"); }

        Intent sIntent = new Intent(from, ActivityNavigator.getActivityClass(7));
        sIntent.putExtra("binderId", binder.getBoardId());
        sIntent.putExtra("binder-clip", true);

        if (folder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.fromEntity(folder);
            sIntent.putExtra("folder", Parcels.wrap(binderFolderVO));
        }

        if (from instanceof Application) {
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return sIntent;
    }


    @Override
    protected void onResume() {
        // Extras are processed on every resume. Because handled flags are removed from the intent,
        // coming back to this screen does not trigger annotation, signing or editing again.
        super.onResume();
        processIntentExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // processIntentExtras reads getIntent, so the new intent must replace the old one first,
        // or the new flags would never be seen.
        setIntent(intent);
        // An intent carrying a flow is relaunched as a fresh activity and this one finishes,
        // instead of the current fragment being updated in place.
        if (intent != null && intent.hasExtra("flow")) {
            startActivity(intent);
            finish();
        } else processIntentExtras();
    }

    /**
     * Each flag is checked on its own, in a fixed order: refresh, annotation, my turn to sign,
     * continue preparing, view signed file, web-doc edit. One pass can therefore trigger several
     * fragment actions.
     */
    private void processIntentExtras() {
        Intent intent = super.getIntent();
        if (intent != null) {
            //handling the page refresh flag
            if (intent.hasExtra("@pageview_refresh@")) {
                // Only a true value acts. The flag is removed only inside that branch, so a false
                // value stays on the intent but never does anything.
                boolean autoRefresh = intent.getBooleanExtra("@pageview_refresh@", false);
                if (autoRefresh) {
                    Page page = null;
                    Object entity = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if(entity instanceof BinderPageVO) {
                        page = new Page();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                    } else if(entity instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // The file is rebuilt from its two ids and then asked for its first page.
                        // If that returns null, nothing opens, but the refresh flag is still
                        // removed.
                        page = file.getFirstPage();
                    }
                    if (page != null) {
                        ((PageViewFragment) pageFragment).openBinderPage(page);
                    }
                    intent.removeExtra("@pageview_refresh@");
                }
            }

            if (intent.hasExtra("autoEnableAnno")) {
                boolean bSwitchToAnnotation = intent.getBooleanExtra("autoEnableAnno", false);
                // The flag is removed before the null-fragment check, so the request is consumed
                // even when no fragment is present.
                intent.removeExtra("autoEnableAnno");
                //switch to annotation mode
                if (bSwitchToAnnotation && pageFragment != null) {
                    ((PageViewFragment) pageFragment).setAnnotationEnabled(true);
                }
            }

            if (intent.hasExtra("my_turn_to_sign")) {
                boolean bSwitchToSign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                //switch to sign mode
                if (bSwitchToSign && pageFragment != null) {
                    // When both keys exist, the file wins over the page. The page path converts
                    // the page VO back to an entity, and the file path converts the file VO to its
                    // signature form.
                    if(intent.hasExtra("entity_file")) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).startMySign(binderFileVO.toSignatureFile());
                    } else if (intent.hasExtra("entity_page")) {
                        BinderPageVO binderPageVO = Parcels.unwrap(intent.getParcelableExtra("entity_page"));
                        ((PageViewFragment) pageFragment).startMySignPage(binderPageVO.toEntity());
                    }
                }
                intent.removeExtra("my_turn_to_sign");
            }

            if (intent.hasExtra("continue_prep_sign")) {
                // Only entity_file is handled here. An intent carrying only entity_page drops this
                // flag without calling the fragment.
                boolean bContinuePrep = intent.getBooleanExtra("continue_prep_sign", false);
                //continue preparing the file for signing
                if (bContinuePrep && pageFragment != null) {
                    if(intent.hasExtra("entity_file")) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).startLocalSigning(binderFileVO.toSignatureFile());
                    }
                }
                intent.removeExtra("continue_prep_sign");
            }

            if (intent.hasExtra("view_sign_file")) {
                // As with preparing, only a file can be opened for viewing. The flag is removed
                // whether or not anything was opened.
                boolean bContinuePrep = intent.getBooleanExtra("view_sign_file", false);
                //view the sign file
                if (bContinuePrep && pageFragment != null) {
                    if(intent.hasExtra("entity_file")) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).openSignFile(binderFileVO.toSignatureFile());
                    }
                }
                intent.removeExtra("view_sign_file");
            }

            // Removed before acting, so a missing "entity" consumes the request silently. The
            // "entity" extra may be a page or a file, and a file is edited at its first page.
            if (intent.hasExtra("autoEditWebDoc")) {
                intent.removeExtra("autoEditWebDoc");
                Page page = null;
                if(intent.hasExtra("entity")) {
                    Object entity = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if(entity instanceof BinderPageVO) {
                        // A page VO converts straight to a Page. A file VO converts to its entity
                        // and is then asked for its first page, which may be null.
                        page = ((BinderPageVO) entity).toEntity();
                    } else if(entity instanceof BinderFileVO) {
                        page = ((BinderFileVO) entity).toEntity().getFirstPage();
                    }
                }
                if(page != null) {
                    ((PageViewFragment) pageFragment).startWebDocEdit(page);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Position comments are always hidden first. The checks that follow run in order: visible
        // comments, then the signing state, then recording. Each can stop the activity from
        // closing.
        if (pageFragment != null) {
            ((PageViewFragment)pageFragment).hidePositionComments();//close the position comment when back key is pressed

            // While comments are visible, back is consumed and only hideComments runs. The activity
            // stays open.
            if(((PageViewFragment)pageFragment).isCommentsVisible()) {
                ((PageViewFragment) pageFragment).hideComments();
                return;
            }

            // When the fragment is in the signing state, back is consumed here and the activity
            // is not closed.
            if(pageFragment.isInSigningState()) {
                return;
            }
        }

        // While recording is active, back does nothing. Only when none of these checks stops it
        // does the default handling close the activity.
        if(((PageViewFragment)pageFragment).isRecording())
            return;
        super.onBackPressed();
    }
}
