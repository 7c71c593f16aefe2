/*
 * Fills a login card with a user's avatar, nickname and membership state. The constructor finds
 * the views by id, starts an asynchronous avatar load and then calls bindUser. bindUser can be
 * called again to rebind the same views. Membership chooses between a member badge with expiry or
 * lifetime text and a non-member badge with the expiry view hidden.
 */
package app.apprentice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.CancelToken;
import app.util2.TimeFormats;

import com.elrirel.R;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.mode.MyImageManage;

import java.util.Date;

import layout.user.UserVipStatus;

public class LoginVipCard {

    public TextView uidView;

    public ImageView avatarView;
    public ImageView vipBadgeView;
    public TextView vipExpireView;
    public UserVipStatus vipStatus;

    public LoginVipCard(View card, TYUserPublicInfo userInfo,UserVipStatus vipStatus)
    {
        avatarView =(ImageView)(card.findViewById(R.id.login_userPic));

        // The avatar loads asynchronously, and only onFinish changes the image, using the drawable
        // it receives. A failed load leaves the view as it was.
        MyImageManage.getInstance().loadImageWithListener(userInfo.userImageUrl, CancelToken.DEFAULT, new MyImageManage.ImageLoadListener() {
            @Override
            public void onFinish(String url, String localFilePath, Drawable error) {
                avatarView.setImageDrawable(error);
            }

            @Override
            public void onFailed(String url, Exception exception, Drawable error) {
            }

            @Override
            public void onProgress(String url, float progress) {
            }
        });

        uidView=(TextView)(card.findViewById(R.id.login_uid));
        vipExpireView=(TextView)(card.findViewById(R.id.vipexpiretime));
        vipBadgeView=(ImageView)(card.findViewById(R.id.vipflag));
        // The views must be assigned before this call because bindUser writes to them.
        bindUser(card.getContext(), userInfo,vipStatus);
    }



    public void bindUser(Context context,TYUserPublicInfo userInfo,UserVipStatus vipInfo)
    {
         uidView.setText(userInfo.nickName);
         this.vipStatus=vipInfo;
         // A null status is replaced by a default UserVipStatus so that isValid below has an
         // object to call.
         if(vipInfo==null) {
              this.vipStatus = new UserVipStatus();
         }
         if (vipStatus.isValid()) {
             vipExpireView.setVisibility(View.VISIBLE);
             vipBadgeView.setImageResource(R.drawable.vipx);
             if(!vipInfo.isLifeTime()) {
                 String expireTime=context.getString(R.string.vipexpiredremind);
                 // Days are turned into milliseconds in long arithmetic. For example, 30 days
                 // gives 30*86,400,000 = 2,592,000,000 ms, which is past the int range. The date
                 // shown is now plus that span, so it depends on when the card is bound.
                 long validDaysMS=vipInfo.validDays*24L*60*60*1000;
                 long expiredTime=new Date().getTime()+validDaysMS;
                 expireTime+= TimeFormats.formatDate(new Date(expiredTime));

                 vipExpireView.setText(expireTime);
             }else {

                 // Lifetime members get fixed text instead of a date.
                 vipExpireView.setText(R.string.lifetimemembership);
             }
         } else {
             vipExpireView.setVisibility(View.GONE);
             vipBadgeView.setImageResource(R.drawable.nonvip);
         }
    }
}
