/*
 * Lists the read statuses for one feed item. The BinderFeedVO argument is turned into a Feed, and
 * the presenter is initialized with that feed's board, attached, and asked to load receipts into a
 * RecyclerView adapter. The presenter then pushes the full list through showReadStatuses and
 * single updates through addReadStatus. The presenter is released when the view is destroyed, and
 * the action bar's left image finishes the activity.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

import org.parceler.Parcels;

public class ReadReceiptsFragment extends BaseFragment2 implements View.OnClickListener,
        ActionBarListenerProvider, ReadReceiptsView {

    private RecyclerView recyclerView;

    private ReadReceiptsAdapter adapter;
    private ReadReceiptsPresenter presenter;
    private Feed feed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new presenter is made on each view creation and released in onDestroyView.
        presenter = new ReadReceiptsPresenterImpl();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.read_receipts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ReadReceiptsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        BinderFeedVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (vo != null) {
            feed = vo.toEntity();
            if (feed != null) {
                // The order matters: init supplies the board, attachView builds the model from it,
                // and loadReceipts fetches only when that model exists. Calling loadReceipts first
                // would fetch nothing.
                presenter.init(feed.getBoard());
                presenter.attachView(this);
                presenter.loadReceipts(feed);
            }
        }

    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroyView();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Info);
                actionbar.setLeftImage(R.drawable.ic_chevron_left);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_image) {
            getActivity().finish();
        }
    }

    @Override
    public void showReadStatuses(List<BinderService3.BinderRef> readStatus) {
        if (adapter != null) {
            adapter.setReadStatuses(readStatus);
            // The whole list is replaced and then invalidated, while addReadStatus below updates a
            // single entry.
            adapter.invalidate();
        }
    }

    @Override
    public void addReadStatus(BinderService3.BinderRef readStatus) {
        if (adapter != null) {
            adapter.updateReadStatus(readStatus);
        }
    }
}
