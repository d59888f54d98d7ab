/*
 * Keeps one process-wide record of a Google Drive account, with its type, id, user name, e-mail
 * and quota figures. getInstance builds it lazily, and the sync engine reads it through its e-mail
 * label.
 */
package co.jalvanor.writer.sync.cloud.drive;

import android.content.Context;

import co.jalvanor.writer.sync.engine.Labeled;

public class DriveAccount implements Labeled
{
    private String accountType;
    private String accountId;
    String userName;
    String userEmail;
    long totalQuota;
    long unusedQuota;

    private static DriveAccount instance;
    private Context context;

    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not held
     * by the singleton.
     */
    private DriveAccount(Context context)
    {
        this.context = context.getApplicationContext();
        accountType = "GoogleDrive";
    }

    public static DriveAccount getInstance(Context context)
    {
        // Only the first call builds the instance, and the context given on every later call is
        // ignored.
        if (instance == null)
        {
            synchronized (DriveAccount.class)
            {
                if (instance == null)
                {
                    instance = new DriveAccount(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public final String getLabel()
    {
        // This is null until userEmail is assigned, because nothing in this class sets it.
        return userEmail;
    }

    @Override
    public String toString()
    {
        return "DriveAccount{" +
            "mContext=" + context +
            ", mAccountType='" + accountType + '\'' +
            ", mAccountId='" + accountId + '\'' +
            ", mUserName='" + userName + '\'' +
            ", mUserEmail='" + userEmail + '\'' +
            ", mTotalQuota=" + totalQuota +
            ", mUnusedQuota=" + unusedQuota +
            '}';
    }
}
