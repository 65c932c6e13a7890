/*
 * Builds an ACTION_SENDTO intent with "mailto:" data, so mail apps handle it, for contacting
 * support. The body holds the user's message followed by a footer with device, OS, app, locale and
 * version details. The footer also asks in Japanese when the problem happened and warns that
 * carrier spam filters may block replies. Set the address and subject before calling
 * createEmailIntent.
 */
package net.r401.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class UserSupportMail {
    private Context context;
    private String email;
    private String subject;
    private String[] cc;
    private String[] bcc;
    private String message = "";

    public UserSupportMail( Context context ) {
        this.context = context;
    }

    private String buildDeviceInfo() {
        Locale locale = Locale.getDefault();

        // The arguments below fill the placeholders in order; locale renders like "ja-jp" because
        // the country is lowercased.
        return String.format(
                "----\n" +
                    "アプリの実行環境\n" +
                    "Device: %s %s\n" +
                    "Android: %s\n" +
                    "App: %s\n" +
                    "Locale: %s-%s" + "\n" +
                    "Version: %s\n" +
                    "Build:%s\n" +
                    "\n\n" +
                    "** どんなときに発生したか可能ならご記入ください。 **" + "\n" +
                    "\n" +
                    "----\n" +
                    "docomo auのメールアドレスをご利用の方は迷惑メールフィルターの設定をご確認ください。\n" +
                    "フィルターで返信メールが届かないことがあります。",
                Build.MODEL,
                Build.ID,
                Build.VERSION.RELEASE,
                Util.getAppName( context ),
                locale.getLanguage(),
                locale.getCountry().toLowerCase(),
                Util.getVersionName( context ),
                Util.getVersionCode( context )
                );
    }

    public Intent createEmailIntent() {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SENDTO );
        // The single address is wrapped in an array because EXTRA_EMAIL expects a string array.
        intent.putExtra( Intent.EXTRA_EMAIL, new String[]{ this.email } );
        intent.putExtra( Intent.EXTRA_CC, this.cc );
        intent.putExtra( Intent.EXTRA_BCC, this.bcc );
        intent.putExtra( Intent.EXTRA_SUBJECT, this.subject );
        // message defaults to "", so with no message the body starts with three blank lines before
        // the footer.
        intent.putExtra( Intent.EXTRA_TEXT, "\n" + this.message + "\n\n" + this.buildDeviceInfo() );
        intent.setData( Uri.parse( "mailto:" ) );

        return intent;
    }

    public UserSupportMail setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public UserSupportMail setEmail(String email) {
        this.email = email;
        return this;
    }
}
