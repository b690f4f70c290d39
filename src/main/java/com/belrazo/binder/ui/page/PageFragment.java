/*
 * Hosts one document page or file in a Fragment. It rebuilds the entity from a parcelable value
 * object in its arguments and creates a BasePageView for the page type through the factory. Most
 * public methods forward to that container and do nothing while it is null, so callers may invoke
 * them before the view exists or when none could be created. A PagePresenterImpl exists only when
 * a PageControl with position comments enabled was set before onCreate. It is bound in onCreate,
 * has this fragment attached as its view from onViewCreated to onDestroyView, and is released in
 * onDestroy.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;

import java.util.List;

public class PageFragment extends Fragment implements PageContracts.PageContentView {
    private static final String TAG = PageFragment.class.getSimpleName();

    /**
     * Created in onCreateView through createRootView2; null before that, and it stays null if the
     * factory returns no view for the page type.
     */
    public BasePageView pageContainer;
    /**
     * Rebuilt in onCreate from the "entity" argument with only the item id and object id set; null
     * when newInstance got an entity that is neither a BinderFile nor a Page.
     */
    private EntityBase entity;
    /**
     * Set from outside through setPageControl and read in onCreate, so it must be set before
     * onCreate for a presenter to be made.
     */
    private PageControl pageControl;
    /**
     * Non-null only from onCreate to onDestroy, and only when position comments were enabled when
     * onCreate ran.
     */
    private PageContracts.PagePresenter presenter;

    /**
     * Only the ids go into the arguments: a BinderFile becomes a CoreFileVO and a Page becomes a
     * CorePageVO. Any other entity type stores no "entity" key, so onCreate later leaves entity
     * null. The position is stored as given and read back by getPosition.
     */
    public static PageFragment newInstance(EntityBase entity, int position) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        if (entity instanceof BinderFile) {
            CoreFileVO fileVO = new CoreFileVO();
            fileVO.setItemId(entity.getItemId());
            fileVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", fileVO);
        } else if (entity instanceof Page) {
            CorePageVO pageVO = new CorePageVO();
            pageVO.setItemId(entity.getItemId());
            pageVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", pageVO);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entity type is chosen by the value object's class. The new entity carries only the
        // two ids and none of the original entity's other state.
        Parcelable parcelable = getArguments().getParcelable("entity");
        if (parcelable instanceof CoreFileVO) {
            entity = new BinderFile();
            entity.setItemId(((CoreFileVO) parcelable).getItemId());
            entity.setObjectId(((CoreFileVO) parcelable).getObjectId());
        } else if (parcelable instanceof CorePageVO) {
            entity = new Page();
            entity.setItemId(((CorePageVO) parcelable).getItemId());
            entity.setObjectId(((CorePageVO) parcelable).getObjectId());
        }

        // With no PageControl yet, or with position comments disabled, no presenter is made and
        // every presenter call in the lifecycle methods below is skipped.
        if (pageControl != null && pageControl.isPositionCommentEnabled()) {
            presenter = new PagePresenterImpl();
            presenter.bindPage(entity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pageContainer != null) {
            // savedInstanceState is null on a first creation, and the container receives it either
            // way.
            pageContainer.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The container is told it is visible while the fragment is resumed, and onPause reports
        // it hidden.
        if (pageContainer != null) {
            pageContainer.onShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageContainer != null) {
            pageContainer.onHidden();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // On PagePresenterImpl, start() releases the model and clears the flow controller, so
            // it is the teardown step here. The reference is then dropped so the presenter is not
            // reused.
            presenter.start();
            presenter = null;
        }
        if (pageContainer != null) {
            pageContainer.onDetach();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createRootView2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            // Attaching makes the presenter fetch the page's flow, so feed callbacks can reach
            // this fragment only once its view exists.
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Detaching here means feed changes reported after the view is gone no longer reach
            // onItemsAdded or onItemsDeleted.
            presenter.detachView();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onItemsAdded(List<Feed> addedArray) {
        // The list is not inspected: any reported batch of added feeds leads to a full PageControl
        // refresh, and deletions in onItemsDeleted do the same.
        if (pageControl != null) {
            pageControl.refresh();
        }
    }

    @Override
    public void onItemsDeleted(List<Feed> deletedArray) {
        if (pageControl != null) {
            pageControl.refresh();
        }
    }

    public boolean canUndo() {
        // Reports the container's canRotate() result, and false while no container exists.
        return (pageContainer != null) ? pageContainer.canRotate() : false;
    }

    public boolean canRedo() {
        // Reports the container's canScale() result, and false while no container exists.
        return (pageContainer != null) ? pageContainer.canScale() : false;
    }

    public boolean hasUncommittedChanges() {
        // Reports whether the container has a selection, and false while no container exists.
        return (pageContainer != null) ? pageContainer.hasSelection() : false;
    }

    public EntityBase getEntity() {
        return entity;
    }

    public int getPosition() {
        // Falls back to -1 when the fragment has no arguments or they hold no "position" entry.
        return (super.getArguments() != null) ? super.getArguments().getInt("position", -1) : -1;
    }

    /**
     * Wraps the type-specific container in a full-size RelativeLayout. The type comes from the
     * Page itself, or from a BinderFile's first page. It stays 1 when the file has no first page
     * or the entity is null. For example, a BinderFile whose first page reports type 3 gets the
     * view the factory makes for 3. If the factory returns null, only the empty layout is returned
     * and pageContainer stays null.
     */
    private View createRootView2() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int type = 1; // default page type
        if (entity instanceof Page) {
            Log.i(TAG, "createRootView(), it is a page.");
            type = ((Page) entity).getPageType();
        } else if (entity instanceof BinderFile) {
            Log.i(TAG, "createRootView(), it is a file.");
            Page page = ((BinderFile) entity).getFirstPage();
            if (page != null) {
                type = page.getPageType();
            }
        }

        Log.i(TAG, "createRootView(), page type = " + type);
        // Create the page content container for the page type.
        pageContainer = createPageContainer(type);
        if (pageContainer == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
        } else {
            // The container gets the current PageControl, and the entity becomes its tag.
            // UnknownFilePageView reads that tag to find the file it shows.
            pageContainer.setPageControl(pageControl);
            pageContainer.setTag(entity);
            relativeLayout.addView(pageContainer, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return relativeLayout;
    }

    protected BasePageView createPageContainer(int type) {
        // Overridable hook; by default the shared factory from PageViewFactoryHolder picks the
        // view for the type.
        return PageViewFactoryHolder.getFactory().createPageView(getContext(), type);
    }

    public void reset() {
        // Same effect as clearSelection: both deselect through the container's onDeselect.
        if (pageContainer != null) {
            pageContainer.onDeselect();
        }
    }

    public void stopAnnotation(boolean newPage) {
        // newPage is forwarded unchanged as the finishEditing flag, which closeSigning and
        // finishSigning set to false and true.
        if (pageContainer != null) {
            pageContainer.finishEditing(newPage);
        }
    }

    public void startLocalSigning() {
        // Signing maps onto container modes: draw mode here, erase mode in cancelSigning, and none
        // mode when signing is closed or finished.
        if (pageContainer != null) {
            pageContainer.setDrawMode();
        }
    }

    public void cancelSigning() {
        if (pageContainer != null) {
            pageContainer.setEraseMode();
        }
    }

    /**
     * Leaves signing without keeping the field being edited.
     */
    public void closeSigning() {
        if (pageContainer != null) {
            pageContainer.finishEditing(false);
            pageContainer.setNoneMode();
        }
    }

    /**
     * Ends the sign setup on this page, keeping the field being edited.
     */
    public void finishSigning() {
        if (pageContainer != null) {
            pageContainer.finishEditing(true);
            pageContainer.setNoneMode();
        }
    }

    /**
     * Shows the page's original image (before conversion) in place of the page picture.
     */
    public void showOriginalImage() {
        // Only a Page can load its original image; for a BinderFile nothing happens. The
        // downloaded path goes through loadImage to the container's attachRealPath. A failure is
        // only logged, and progress reports are ignored.
        if (entity instanceof Page) {
            ((Page) entity).loadOriginalImage(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String requestId, String path) {
                    loadImage(path);
                }

                @Override
                public void onDownloadFailed(String requestId, int errorCode, String message) {
                    Log.w(TAG, "triggerSign: errorCode=" + errorCode + ", message=" + message);
                }

                @Override
                public void onDownloadProgress(String requestId, long bytes, long total) {
                }
            });
        }
    }

    /**
     * Redraws the fields in the colour of the signer now current.
     */
    public void refreshSigner() {
        // The colour update is done entirely by the container's refreshContent, reached through
        // refreshElements.
        refreshElements();
    }

    public void startSigning(boolean isSignNow) {
        if (pageContainer != null) {
            pageContainer.setSignNowTool(isSignNow);
        }
    }

    public void prepareAnnotation() {
        if (pageContainer != null) {
            pageContainer.setSelectMode();
        }
    }

    public void endEdit() {
        if (pageContainer != null) {
            pageContainer.setNoneMode();
        }
    }

    public void setFieldType(int type) {
        if (pageContainer != null) {
            pageContainer.fillField(type);
        }
    }

    public AnnotationInfo getAnnotationTool() {
        AnnotationInfo shape = null;
        if (pageContainer != null) {
            shape = pageContainer.getAnnotationTool();
        }
        return shape;
    }

    public void setAnnotationTool(AnnotationInfo shape) {
        // The container is updated only when the tool changes, except Image, which is applied
        // again even if it is already current.
        if (pageContainer != null && (pageContainer.getAnnotationTool() != shape ||
                (shape == AnnotationInfo.Image) /* always set the image annotation*/)) {
            pageContainer.setAnnotationTool(shape);
        }
        // Text and AudioBubble always get fresh default text settings here: black, no font name,
        // size 50. This happens even when the tool is unchanged, so these defaults follow any
        // earlier setTextTagData call.
        if (shape == AnnotationInfo.Text || shape == AnnotationInfo.AudioBubble) {
            TextTagData tagData = new TextTagData();
            tagData.fontColor = Color.BLACK;
            tagData.fontName = null;
            tagData.fontSize = 50.0f;
            setTextTagData(tagData);
        }
    }

    public void setStrokeWidth(float strokeWidth) {
        if (pageContainer != null) {
            pageContainer.setStrokeWidth(strokeWidth);
        }
    }

    public void setColor(int selectedColor) {
        if (pageContainer != null) {
            pageContainer.setColor(selectedColor);
        }
    }

    public void setPageControl(PageControl control) {
        // The control is stored for the container that onCreateView creates later, and also pushed
        // to a container that already exists.
        Log.w(TAG, "setPageControl pageControl=" + control);
        this.pageControl = control;
        if (pageContainer != null) {
            pageContainer.setPageControl(control);
        }
    }

    public void setTextTagData(TextTagData data) {
        if (pageContainer != null) {
            pageContainer.setTextTagData(data);
        }
    }

    public void clearPage() {
        if (pageContainer != null) {
            pageContainer.clearAnnotations();
        }
    }

    public void loadFile(String uri) {
        // Unlike loadImage, which passes a file path to attachRealPath, this hands the given URI
        // to attachPath.
        if (pageContainer != null) {
            pageContainer.attachPath(uri);
        }
    }

    public void loadImage(String filePath) {
        if (pageContainer != null) {
            pageContainer.attachRealPath(filePath);
        }
    }

    public void setBubbleTagData(BubbleTagData data) {
        if (this.pageContainer != null) {
            this.pageContainer.addBubbleTag(data);
        }
    }

    public void getLocation(int[] xy) {
        // Fills xy with the container's position on screen; with no container the array is left as
        // the caller passed it.
        if (this.pageContainer != null) {
            this.pageContainer.getLocationOnScreen(xy);
        }
    }

    public void enableDrawing() {
        if (this.pageContainer != null) {
            this.pageContainer.enableDrawing();
        }
    }

    public void disableDrawing() {
        if (this.pageContainer != null) {
            this.pageContainer.disableDrawing();
        }
    }

    public void enableEditing() {
        if (this.pageContainer != null) {
            this.pageContainer.enableEditing();
        }
    }

    public void clearSelection() {
        if (this.pageContainer != null) {
            this.pageContainer.onDeselect();
        }
    }

    public void commitChanges(Callbacks.Callback<Void> callback) {
        // The callback goes to saveAnnotations. With no container it is never invoked, so a caller
        // waiting on it gets no answer.
        if (this.pageContainer != null) {
            this.pageContainer.saveAnnotations(callback);
        }
    }

    public void refreshElements() {
        if (this.pageContainer != null) {
            this.pageContainer.refreshContent();
        }
    }

    public void setPrimary(boolean isPrimaryPage) {
        if (this.pageContainer != null) {
            this.pageContainer.setPrimary(isPrimaryPage);
        }
    }

    public void setDimmed(boolean isDim) {
        if (this.pageContainer != null) {
            // A dimmed page is drawn at half opacity, any other page fully opaque.
            this.pageContainer.setAlpha(isDim ? 0.5f : 1.0f);
        }
    }

    public void moveTo(long screenWidth, long screenHeight) {
        if (this.pageContainer != null) {
            this.pageContainer.moveTo(screenWidth, screenHeight);
        }
    }

    public void release() {
        // Only the laser pointer is hidden here; onPageRelease and recycle call the container's
        // onRelease and recycle.
        if (this.pageContainer != null) {
            this.pageContainer.hideLaserPointer();
        }
    }

    public boolean isPdfView() {
        // instanceof is false for null, so both this and isImageView return false before a
        // container exists.
        return (this.pageContainer instanceof WebPage);
    }

    public boolean isImageView() {
        return (this.pageContainer instanceof AbsLocationPageContainer);
    }

    public String getCurrentElementId() {
        // Returns null while no container exists.
        return (this.pageContainer != null) ? this.pageContainer.getCurrentElementId() : null;
    }

    public void scrollToElement(String elementId) {
        if (this.pageContainer != null) {
            this.pageContainer.selectElement(elementId);
        }
    }

    public void onPageRelease() {
        if (this.pageContainer != null) {
            this.pageContainer.onRelease();
        }
    }

    public void recycle() {
        if (this.pageContainer != null) {
            this.pageContainer.recycle();
        }
    }

    public BasePageView getPageContainer() {
        return this.pageContainer;
    }

    public void setPositionCommentEnabled(boolean enable) {
        if (this.pageContainer != null) {
            this.pageContainer.setPositionCommentEnable(enable);
        }
    }

    public void updateFile(BinderFile binderFile) {
        // Requires pageContainer to exist; unlike the other delegates, it is not checked for null
        // here.
        pageContainer.onFileUpdated(binderFile);
    }
}
