/*
 * Drives the signature-link screen in steps, each answered through the attached SignFileView. A
 * first requestSignature call turns the link into a binder id; a second call with that id loads
 * the matching signature file and then the user's binder. loadUserBinderForMember finds or offers
 * a direct conversation, and startPrivateChat, acceptBinder and onBinderReady all end in
 * onChatReady. The link's sequence is kept in a field between calls. Every callback tests view for
 * null because detachView may run while a request is in flight.
 */
package com.belrazo.binder.ui.files.signature;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.files.AnonymousQueries;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presenter of the signature-link screen. The link's view token leads to the binder it opens
 * (reported through onError, which FileViewFragment takes as that binder's id), then to the member
 * who asked for the signature, the signature file named by the link's sequence and the user's own
 * entry for that binder, and on request to a direct conversation with the member.
 */
public class SignFilePresenter implements SignFileContract {
    private static final String TAG = SignFilePresenter.class.getSimpleName();

    private SignFileView view;
    /**
     * Sequence of the signature file, read from the link
     */
    private String sequence;
    private final BinderApi binders = new BinderApiImpl();

    @Override
    public void attachView(SignFileView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * The first call gets the whole link and resolves its view token; later calls get the binder
     * id that was reported and load the signature file in it.
     */
    @Override
    public void requestSignature(String token) {
        // A link carrying a token query parameter starts the first step, and any other non-empty
        // input, such as a bare binder id, goes straight to loading. isHierarchical is checked
        // first because getQueryParameter throws on opaque URIs.
        Uri uri = Uri.parse(token == null ? "" : token);
        String viewToken = uri.isHierarchical() ? uri.getQueryParameter("token") : null;
        if (!TextUtils.isEmpty(viewToken)) {
            // The sequence is stored only when a view token is present, so the later call with a
            // bare binder id reuses the one from the link.
            sequence = uri.getQueryParameter("sequence");
            AnonymousQueries.readViewBinder(viewToken, new Callbacks.AsyncCallback<Map<String, String>>() {
                @Override
                public void onCompleted(Map<String, String> values) {
                    // access_board_id wins, and board_id is the fallback when it is missing or
                    // empty. Both may be absent, so a null id can reach the view.
                    String binderId = values.get("access_board_id");
                    if (TextUtils.isEmpty(binderId)) {
                        binderId = values.get("board_id");
                    }
                    if (view != null) {
                        view.onError(binderId);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "readViewBinder: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showError(message);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(token)) {
            loadSignatureFile(token);
        }
    }

    /**
     * Each load builds its own Board2 and FileFolderManager and clears the service on the first
     * answer, success or error, so only one snapshot of the files is used.
     */
    private void loadSignatureFile(final String binderId) {
        Board2 binder = new Board2();
        binder.setObjectId(binderId);
        final SignatureService files = new FileFolderManager();
        files.init(binder, null, null);
        files.subscribeSignatureFiles(new Callbacks.AsyncCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> response) {
                files.clear();
                SignatureFile found = null;
                if (response != null) {
                    for (SignatureFile file : response) {
                        // Without a sequence in the link the first file is taken.
                        if (TextUtils.isEmpty(sequence) || sequence.equals(String.valueOf(file.getSequence()))) {
                            found = file;
                            break;
                        }
                    }
                }
                // The service is already cleared above, so a detached view simply ends the step
                // here.
                if (view == null) {
                    return;
                }
                if (found == null) {
                    view.showError("no signature file");
                    return;
                }
                // The signature is reported before the binder query, so the view can show the file
                // while the user's binder is still loading.
                view.onSignatureLoaded(found);
                BinderUtils.queryBinder(binderId, new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(Board userBinder) {
                        // A null binder is ignored and a query error is only logged; in both cases
                        // the view just never gets onUserBinderLoaded.
                        if (view != null && userBinder != null) {
                            view.onUserBinderLoaded(userBinder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                files.clear();
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    /**
     * The member who asked for the signature is the owner of the binder the link opens.
     */
    @Override
    public void loadBinderMember(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Board2 binder = new Board2();
        binder.setObjectId(token);
        // Reads the owner straight from a Board2 built around the id; a null owner becomes the
        // no-owner error.
        Member owner = binder.getOwner();
        if (view != null) {
            if (owner != null) {
                view.onBinderMemberLoaded(owner);
            } else {
                view.showError("no binder owner");
            }
        }
    }

    /**
     * Looks for a direct conversation with the member: an active one opens, one the user is still
     * invited to is offered for accepting, and with none the user is offered a new one.
     */
    @Override
    public void loadUserBinderForMember(Member member) {
        // The member's user id is required; without it nothing is reported to the view.
        if (member == null || TextUtils.isEmpty(member.getUserId())) {
            return;
        }
        InviteesVO invitees = new InviteesVO();
        List<String> userIds = new ArrayList<>();
        userIds.add(member.getUserId());
        // The invitee list holds the member first, then the current user.
        userIds.add(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        invitees.setUserIds(userIds);
        binders.retrieveConversations(invitees, new Callbacks.AsyncCallback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> response) {
                if (view == null) {
                    return;
                }
                // Only the first returned conversation counts. None means onNoUserBinder, status
                // 10 goes to onSignerBinder, and any other status goes to onChatReady.
                if (response == null || response.isEmpty()) {
                    view.onNoUserBinder();
                } else if (response.get(0).getStatus() == 10) {
                    view.onSignerBinder(response.get(0));
                } else {
                    view.onChatReady(response.get(0));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    @Override
    public void startPrivateChat(String token, InviteesVO invite) {
        // token is not used here; the conversation is built from invite alone and opens once it is
        // created.
        binders.createConversation(invite, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board response) {
                if (view != null) {
                    view.onChatReady(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    @Override
    public void acceptBinder(final Board origin) {
        if (origin == null) {
            return;
        }
        binders.acceptBinder(origin, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    // The same Board object that was passed in is handed to onChatReady after
                    // acceptance succeeds.
                    view.onChatReady(origin);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    /**
     * Copies the signature file of the link into the chosen binder, which then opens.
     */
    @Override
    public void onBinderReady(String token, final Board binderObject) {
        if (binderObject == null) {
            return;
        }
        // Without a sequence, 0 is passed to copyAllFilesTo. A sequence that fails to parse is
        // logged and also becomes 0.
        long seq = 0L;
        try {
            seq = TextUtils.isEmpty(sequence) ? 0L : Long.parseLong(sequence);
        } catch (NumberFormatException e) {
            Log.w(TAG, "onBinderReady: bad sequence {}", sequence);
        }
        // The copy targets the chosen binder's board id, and that binder opens only after the copy
        // succeeds.
        AnonymousQueries.copyAllFilesTo(token, binderObject.getBoardId(), null, seq, null, new Callbacks.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                if (view != null) {
                    view.onChatReady(binderObject);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    /**
     * Signs the current user out, so the link can be opened with another account.
     */
    @Override
    public void removeBinder() {
        // On success the view shows its success state. Nothing else in the presenter is reset, so
        // sequence stays as read from the link.
        MyProfileInteractorImpl.getInstance().logout(new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.showSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }
}
