/*
 * Carries the chat id, transaction id, step id, button id and payload of one transaction action,
 * and lets Android pass it between components as a Parcelable. writeToParcel and the CREATOR's
 * fromParcel must handle the same fields in the same order, which is chatId, transactionId,
 * stepId, buttonId, payload.
 */
package com.belrazo.sdk.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionData implements Parcelable {
    private final String        buttonId;
    private final String        payload;
    private final String        chatId;
    private final String        stepId;
    private final long          transactionId;

    public TransactionData(String chatId, long transactionId, String stepId, String buttonId,
                           String payload) {
        this.chatId = chatId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.buttonId = buttonId;
        this.payload = payload;
    }

    public String getChatId() {
        return chatId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the parcel layout. Any field that is added or moved must change in
        // fromParcel too, or every field after it reads the wrong value.
        out.writeString(this.chatId);
        out.writeLong(this.transactionId);
        out.writeString(this.stepId);
        out.writeString(this.buttonId);
        out.writeString(this.payload);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances. Its two
     * overrides delegate to the public helpers fromParcel and createArray.
     */
    public static final Creator<TransactionData> CREATOR = new Creator<TransactionData>() {

        @Override
        public TransactionData createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public TransactionData[] newArray(int size) {
            return createArray(size);
        }

        public TransactionData fromParcel(Parcel in) {
            // These reads mirror writeToParcel one for one. The values are then passed to the
            // constructor, whose argument order, with transactionId second, differs from the field
            // declaration order.
            final String chatId = in.readString();
            final long transactionId = in.readLong();
            final String stepId = in.readString();
            final String buttonId = in.readString();
            final String payload = in.readString();
            return new TransactionData(chatId, transactionId, stepId, buttonId, payload);
        }

        public TransactionData[] createArray(int size) {
            return new TransactionData[size];
        }
    };
}
