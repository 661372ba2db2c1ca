/*
 * Turns two phrases inside an existing TextView's text into colored, tappable links that open an
 * agreement page and a privacy page in OpenAccountUserAgreementActivity. All the work happens in
 * the constructor. It copies the current text into a SpannableStringBuilder, finds each phrase by
 * the string resources account_sms_agreement and account_sms_privacy, attaches a
 * ClickableColorSpan over it and writes the result back. The TextView must already hold its final
 * text before construction, because a later setText with new text replaces the spans.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.activity.OpenAccountUserAgreementActivity;
import com.renvozo.library.openaccount.utils.ClickableColorSpan;
import com.renvozo.library.openaccount.utils.ResourceUtils;

public class AgreementLinker {

    private TextView textView;
    private OpenAccountBaseActivity activity;

    public AgreementLinker(@NonNull OpenAccountBaseActivity activity, @NonNull TextView textView) {
        this.activity = activity;
        this.textView = textView;

        // Runs once, so the view's text must already contain both phrases at this point.
        applyAgreementLinks();
    }

    private void applyAgreementLinks() {
        String agreementUrl = "https://account.example/agreement?language=zh-Hans";
        String privacyUrl = "https://account.example/privacy?language=zh-Hans";
        SpannableStringBuilder span = new SpannableStringBuilder(textView.getText());
        ClickableColorSpan agreementSpan = new ClickableColorSpan(activity.getResources().getColor(ResourceUtils.getColorId(activity, "openaccount_common_color_sel")), new ClickableColorSpan.OnSpanClickListener<ClickableColorSpan>() {
            @Override
            public void onSpanClick(View widget, ClickableColorSpan span) {
                // A tap is skipped when isWithinInterval(500) returns true, so taps it groups
                // together start the page at most once; the -1 is passed to start unchanged.
                if (OpenAccountBaseActivity.isWithinInterval(500)) return;
                OpenAccountUserAgreementActivity.start(activity, agreementUrl, -1);
            }
        });
        ClickableColorSpan privacySpan = new ClickableColorSpan(activity.getResources().getColor(ResourceUtils.getColorId(activity, "openaccount_common_color_sel")), new ClickableColorSpan.OnSpanClickListener<ClickableColorSpan>() {
            @Override
            public void onSpanClick(View widget, ClickableColorSpan span) {
                if (OpenAccountBaseActivity.isWithinInterval(500)) return;
                OpenAccountUserAgreementActivity.start(activity, privacyUrl, -1);
            }
        });
        // Offsets are searched in the plain string of the view's text, which lines up with the
        // builder's positions because the builder was made from that same text.
        int agreementStart = textView.getText().toString().indexOf(activity.getString(ResourceUtils.getStringId(activity, "account_sms_agreement")));
        int privacyStart = textView.getText().toString().indexOf(activity.getString(ResourceUtils.getStringId(activity, "account_sms_privacy")));
        // Each span covers exactly four characters from the phrase's start, so a match found at
        // index 10 is linked over indexes 10 to 13 whatever the phrase's real length.
        span.setSpan(agreementSpan, agreementStart, agreementStart + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(privacySpan, privacyStart, privacyStart + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        // LinkMovementMethod is what routes touches to the clickable spans, and without it taps do
        // nothing; the highlight color set next tints a link while it is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_black_0")));


    }

}
