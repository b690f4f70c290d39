/*
 * Shows the pages of one document as previews and reports back the page the user picks. onCreate
 * reads the document reference from the "vo" argument, builds a SignatureFile or a BinderFile
 * carrying its item and object ids, and hands it to the presenter. onViewCreated wires up the
 * container and attaches the view, which makes the presenter push the pages through showPages.
 * Clicking a preview posts that page on the event bus and closes the activity; the close button
 * only closes it.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.PageGroupAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import java.util.List;

import org.parceler.Parcels;

public class PageGroupFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider, PageGroupAdapter.PageGroupListener, PageGroupView {
    private PageGroupPresenter presenter;
    private BinderFile document;
    private MultiPagesContainer pagesContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new PageGroupPresenterImpl();
        BinderFileVO vo = this.getPageGroupVo();
        // The VO's sign flag picks the entity type, and both types get the same two ids.
        if (vo.isSignFile()) {
            this.document = new SignatureFile();
        } else {
            this.document = new BinderFile();
        }
        this.document.setItemId(vo.getItemId());
        this.document.setObjectId(vo.getObjectId());
        this.presenter.init(this.document);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container must be assigned before attachView below, because attaching makes the
        // presenter call showPages straight away.
        this.pagesContainer = (MultiPagesContainer) view.findViewById(R.id.multi_pages_container);
        this.pagesContainer.setOnPreviewClickListener(this);
        this.presenter.attachView(this);
        View btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // The title comes from the document created in onCreate.
                actionbar.setTitle(document.getFileName());
                actionbar.showLeftSwitcher();
                actionbar.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void showPages(List<Page> pages) {
        this.pagesContainer.setListItems(pages);
    }


    @Override
    public void onPageClick(Page preview) {
        // The event carries the clicked page and the code 169. The activity is finished right
        // after posting.
        BusEvent event = new BusEvent(preview, 169);
        EventBus.getInstance().post(event);
        ActivityUtils.finishActivity(this.getActivity());
    }

    @Override
    public void onPageCheck(Page preview, boolean selected) {
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.finishActivity(this.getActivity());
    }

    /**
     * Returns null when the fragment has no arguments. Otherwise it unwraps the Parceler-wrapped
     * "vo" parcelable.
     */
    private BinderFileVO getPageGroupVo() {
        return this.getArguments() == null ? null : (BinderFileVO) Parcels.unwrap(this.getArguments().getParcelable("vo"));
    }
}
