// Stand-in for Youbora lib6's Options (not served): keeps what is set.
package com.npaw.youbora.lib6.plugin;

import android.os.Bundle;

/**
 * Keeps only these six fields, each null until set; Youbora's Options carries many more settings.
 */
public class Options {
    private String accountCode;
    private String username;
    private String contentTitle;
    private String contentCustomDimension1;
    private String extraparam1;
    private Bundle contentMetadata;

    public String getAccountCode() { return accountCode; }
    public void setAccountCode(String accountCode) { this.accountCode = accountCode; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getContentTitle() { return contentTitle; }
    public void setContentTitle(String contentTitle) { this.contentTitle = contentTitle; }

    public String getContentCustomDimension1() { return contentCustomDimension1; }
    public void setContentCustomDimension1(String contentCustomDimension1) { this.contentCustomDimension1 = contentCustomDimension1; }

    public String getExtraparam1() { return extraparam1; }
    public void setExtraparam1(String extraparam1) { this.extraparam1 = extraparam1; }

    public Bundle getContentMetadata() { return contentMetadata; }
    public void setContentMetadata(Bundle contentMetadata) { this.contentMetadata = contentMetadata; }
}
