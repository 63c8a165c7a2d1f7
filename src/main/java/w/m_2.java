package w;

import android.app.Notification;
import android.content.Context;
import androidx.core.app.NotificationCompat;

/**
 * androidx NotificationCompat.Builder under its renamed field names: H = mNotification (its icon),
 * e = mContentTitle, f = mContentText, k = mPriority, I = mSilent, s = mGroupKey,
 * t = mGroupSummary, b() = build(), c() = limitCharSequenceLength. The builder keeps those fields
 * package-private, so b() hands the values to the builder's setters before building.
 */
public class m_2 extends NotificationCompat.Builder {
    public final Notification H = new Notification();
    public CharSequence e;
    public CharSequence f;
    public int k = NotificationCompat.PRIORITY_DEFAULT;
    public boolean I;
    public String s;
    public boolean t;

    public m_2(Context context, String channelId) {
        super(context, channelId);
    }

    public Notification b() {
        setSmallIcon(H.icon);
        setContentTitle(e);
        setContentText(f);
        setPriority(k);
        setSilent(I);
        setGroup(s);
        setGroupSummary(t);
        return build();
    }

    public static CharSequence c(CharSequence cs) {
        return limitCharSequenceLength(cs);
    }
}
