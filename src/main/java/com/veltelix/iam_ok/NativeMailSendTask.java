/*
 * Holds all the inputs for one NativeMailSender.holidayMailTask call as a Function1, so the code
 * that runs it supplies only an Integer. The nine captured values are passed on unchanged on every
 * invoke.
 */
package com.veltelix.iam_ok;

import android.content.Context;

import java.util.List;

public final class NativeMailSendTask implements kotlin.jvm.functions.Function1<Object, Object> {
        public final String subject;
        public final String body;
        public final List attachments;
        public final Context context;
        public final String senderAddress;
        public final String senderPassword;
        public final int port;
        public final String recipient;
        public final String attachmentName;

        /**
         * This argument order differs from holidayMailTask, which takes port before recipient;
         * callers must match this constructor's order.
         */
        public NativeMailSendTask(String subject, String body, List attachments, Context context, String senderAddress, String senderPassword, String recipient, String attachmentName, int port) {
            this.subject = subject;
            this.body = body;
            this.attachments = attachments;
            this.context = context;
            this.senderAddress = senderAddress;
            this.senderPassword = senderPassword;
            this.port = port;
            this.recipient = recipient;
            this.attachmentName = attachmentName;
        }

        @Override
        public final Object invoke(Object obj) {
            // A null argument throws NullPointerException on unboxing and a non-Integer throws
            // ClassCastException, both before the mail call starts.
            return NativeMailSender.holidayMailTask(this.subject, this.body, this.attachments, this.context, this.senderAddress, this.senderPassword, this.port, this.recipient, this.attachmentName, ((Integer) obj).intValue());
        }
    }
