/*
 * Profile screen for showing and editing the current user's avatar, nickname, gender, signature
 * and group field. onCreateView inflates the layout, binds views and row clicks, fills them from
 * userInfo and registers for change notifications. Text rows open UserInfoEditFragment, while the
 * avatar row runs pick, crop, decode, scale and upload. An upload obtains a token for the file's
 * MD5, sends the file through UploadManager, then saves the new URL with saveUserInfo.
 * saveUserInfo broadcasts the change so observers, including this screen, refresh. onDetach
 * removes the observer and restores the saved night-mode argument.
 */
package app.apprentice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.AppSetting;
import analytics.BitmapPool;
import analytics.NotificationCenter;
import analytics.ProfileKeys;

import app.config.MakerHub;

import fragments.FragmentCallbacks;

import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.Md5Utils;
import app.util2.ThreadPools;

import com.cropper.CropImage;
import com.cropper.CropImageView;
import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.eTYGender;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.CircularImage;
import com.elrirel.utils.FileUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import layout.common.activity.ChooseImageFrom;

import org.json.JSONObject;

import phoneauth.LoginStatusRow;

public class UserInfoFragment extends Fragment implements FragmentCallbacks {

    public CircularImage avatarView;
    public TextView nicknameView;
    public TextView genderView;
    public TextView noticeView;
    public TextView qqGroupView;
    /**
     * This is the container the fragment sits in. It is passed to the edit screens, the phone row
     * and the crop launcher. When it is zero at onCreateView, the fragment's own id is used
     * instead.
     */
    public int containerId;
    public Uri cropOutputUri;
    public LoginStatusRow phoneBinder;

    public RelativeLayout avatarRow;
    public RelativeLayout nicknameRow;
    public RelativeLayout genderRow;
    public RelativeLayout signatureRow;
    public RelativeLayout qqGroupRow;
    public TYUserPublicInfo userInfo;
    /**
     * Holds the activity's canExit result from onCreateView, which onDetach passes back to
     * setNightMode.
     */
    public boolean previousStatusState=false;

    /**
     * Static forwarders that let the anonymous callbacks below reach the instance methods.
     */
    public static void startImagePick(UserInfoFragment fragment) { fragment.chooseImage(); }

    public static void handlePickedImageBridge(UserInfoFragment fragment, Uri uri) { fragment.onImageSelected(uri); }

    public static void startCropBridge(UserInfoFragment fragment, Uri uri, CropImage.d_2 listener) { fragment.startCrop(uri, listener); }

    /**
     * The scaled bitmap is shown right away, but the upload reads the file at sourceUri, not the
     * bitmap. Exceptions from either step are printed and swallowed.
     */
    private void showAvatarAndUpload(Bitmap newBitmap,Uri sourceUri){
        try {
            avatarView.setImageBitmap(newBitmap);
            uploadImage(sourceUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null uri or a decode that throws or returns null shows the same toast and stops the flow.
     */
    private void onImageSelected(Uri uri) {
        if(uri!=null) {
            Bitmap image = null;

            try {
                image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(image==null) {
                Toast.makeText(getContext(),"无法剪切选择图片",Toast.LENGTH_SHORT).show();
                return;
            }

            // An image wider or taller than 400 px is scaled down to fit a 400 by 400 box. The
            // original goes back to the pool only when scaleDown returned a different bitmap, so
            // the bitmap kept for display is never pooled.
            if(image.getWidth()>400||image.getHeight()>400) {
                final int edge=400;
                Bitmap newBitmap = BitmapUtils.scaleDown(image, edge, edge);
                if(newBitmap!=image) {
                    BitmapPool.returnToPool(image);
                }
                image=newBitmap;
            }
            showAvatarAndUpload(image,uri);
        }
        else {
            Toast.makeText(getContext(),"无法剪切选择图片",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A single observer instance lets onDetach remove the same object that onCreateView
     * registered.
     */
    public NotificationCenter.NamedObserver userInfoListener=new UserInfoChangedListener(this);

    private void registerUserInfoListener()
    {
        NotificationCenter.observe("UserInfoChangedNotification", userInfoListener);
    }

    /**
     * Adds the fragment over the container with fades and a back-stack entry, so back, the cancel
     * button or home all remove it again.
     */
    public static void showFragment(FragmentManager fragmentManager, TYUserPublicInfo userInfo, int containerId) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.userInfo = userInfo;
        fragment.containerId = containerId;
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, fragment, "userinfo")
                .addToBackStack("userinfo")
                .commit();
    }

    /**
     * The avatar is reloaded only when a URL is set. The text fields are set on the main thread
     * because saveUserInfo's callback also calls this method.
     */
    public void refreshUserInfo() {

        if (!TextUtils.isEmpty(userInfo.userImageUrl)) {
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
        }

        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                 nicknameView.setText(userInfo.nickName);
                 eTYGender gender = userInfo.gender;
                 // Only male and female change the gender text. Any other value leaves the text
                 // from an earlier refresh in place.
                 if (gender==eTYGender.Male) {
                     genderView.setText(R.string.userGenderMale);
                 }
                 else if (gender==eTYGender.Female) {
                    genderView.setText(R.string.userGenderFemale);
                 }

                 noticeView.setText(userInfo.userNotice);
                 // The group field is filled only outside Google Play builds, matching the row
                 // that bindViews hides there.
                 if(!AppSetting.isGooglePlay()) {

                     qqGroupView.setText(userInfo.userqqgroup);
                 }
            }
        });

    }

    public final void chooseImage() {
        // The crop flow continues from onImageFailed. There the returned URL is mapped to a local
        // file path, logged and opened in the cropper on the main thread.
        ChooseImageFrom.launch(getContext(), false, false, new ChooseImageFrom.ImageSourceListener() {
            @Override
            public void onImageSelected(String url) {

               }

            @Override
            public void onImageFailed(final String url) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        String localPath=EmojiDataLayer.getInstance().getLocalFilePathFromUrl(url);
                        File file = new File(localPath);
                        AppLogger.error("UserInfo","select image url:"+url+",localpath:"+localPath);
                        // The crop result's Uri enters the same decode, scale and upload path that
                        // onActivityResult uses.
                        startCropBridge(UserInfoFragment.this, Uri.fromFile(file), new CropImage.d_2() {
                            @Override
                            public void onCropResult(CropImage.ActivityResult result) {
                                 Uri uri = result.getUri();
                                handlePickedImageBridge(UserInfoFragment.this, uri);
                            }
                        });
                    }
                });
            }
        });
    }

    

    /**
     * The group row is left out for Google Play builds, so it gets no click listener there.
     */
    public List<RelativeLayout> getEditableRows()
    {
        List<RelativeLayout> list=new ArrayList<>();

        list.add(avatarRow);
        list.add(nicknameRow);
        list.add(genderRow);
        list.add(signatureRow);
        if(!AppSetting.isGooglePlay()) {

            list.add(qqGroupRow);
        }

        return list;
    }

    public void bindCancelButton(View root)
    {
        // Cancel pops the back stack, removing the entry added by showFragment.
        ImageButton btnCancel = (ImageButton) root.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void bindViews(View root)
    {
        // The phone row binder is created for each view hierarchy, refreshed in onResume and
        // disposed in onDestroyView.
        phoneBinder=new LoginStatusRow(this,root.findViewById(R.id.user_phone_row),(TextView)root.findViewById(R.id.user_phone_status),containerId);

        avatarView = (CircularImage) root.findViewById(R.id.userPic_id);
        nicknameView = root.findViewById(R.id.nickname);
        genderView = root.findViewById(R.id.usergender);
        noticeView = root.findViewById(R.id.usernotice);
        qqGroupView = root.findViewById(R.id.qqgroup);

        avatarRow = root.findViewById(R.id.userPic_ly);
        nicknameRow = root.findViewById(R.id.userNick_ly);
        genderRow = root.findViewById(R.id.userGender_ly);
        signatureRow = root.findViewById(R.id.userSignature_ly);
        qqGroupRow = root.findViewById(R.id.userqqgroup_ly);
        if(AppSetting.isGooglePlay()) {
            qqGroupRow.setVisibility(View.GONE);
        }
        // Every editable row shares one dispatch through onRowClicked, which branches on the view
        // id.
        final List<RelativeLayout> list =getEditableRows();
        for(RelativeLayout r : list)
        {
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClicked(v);
                }
            });
        }



    }

    /**
     * Each text row passes its label (the row's first child), the value currently shown and an
     * event name that identifies the field. The group row instead takes its title from a string
     * resource and its value from userInfo.
     */
    public void onRowClicked(View v)
    {
        int id = v.getId();

        if (id == R.id.userPic_ly) {
            openImageChooser(getActivity());
        }
        else if(id==R.id.userNick_ly) {
            TextView tv = (TextView)(nicknameRow.getChildAt(0));
            UserInfoEditFragment.showUserInfoEdit(containerId, tv.getText().toString(), nicknameView.getText().toString(), "UPDATENK_CONFIRM_EVENT");
        }
        else if(id==R.id.userGender_ly){
            TextView tv = (TextView)(genderRow.getChildAt(0));
            UserInfoEditFragment.showUserInfoEdit(containerId, tv.getText().toString(), genderView.getText().toString(), "UPDATEGD_CONFIRM_EVENT");
        }
        else if(id==R.id.userSignature_ly) {
            TextView tv = (TextView)(signatureRow.getChildAt(0));
            UserInfoEditFragment.showUserInfoEdit(containerId,  tv.getText().toString(), noticeView.getText().toString(), "UPDATESN_CONFIRM_EVENT");
        }

        else if(id==R.id.userqqgroup_ly){

            UserInfoEditFragment.showUserInfoEdit(containerId,getContext().getString(R.string.modifyqqgroup), userInfo.userqqgroup, "UPDATE_USERGROUP_EVENT");
        }
    }

    public void openImageChooser(Activity activity) {
        // Image picking starts only from inside runWithPermission on the current activity.
        MakerHub.getCurrentActivity().runWithPermission(new Runnable() {
            @Override
            public void run() {
                startImagePick(UserInfoFragment.this);
            }
        });
    }

    /**
     * The cropper shows guidelines, auto-zooms and writes PNG output. It is started from
     * MakerHub's activity with containerId passed along.
     */
    public final void startCrop(Uri newCropUri, CropImage.d_2 listener) {

        CropImage.builder(newCropUri, listener)

                .setGuidelines(CropImageView.Guidelines.ON)
                .setAutoZoomEnabled(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start(MakerHub.getActivity(),this.containerId);
    }

    /**
     * Updates the profile under profileKey. On success it posts a change notification on the main
     * thread and refreshes the screen. Otherwise it shows a toast with the returned value, or a
     * generic failure text when the value is null. A network failure produces no message.
     */
    public void saveUserInfo(final TYUserPublicInfo info,String profileKey ) {
        HttpManage.getInstance().getUserLoginProvider().updateUserInfo(info, profileKey, new EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>() {
            @Override
            public void onProgress(String url, long totalBytes, long copyedBytes, int requestCode) {

            }

            @Override
            public void onFinish(final MyHttpReturnValue<Boolean> val, int requestCode) {
                if(val!=null && val.value) {

                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // The notification carries this fragment's userInfo. It also reaches
                            // this fragment's own listener, which reloads userInfo from the data
                            // layer.
                            NotificationCenter.postValue("UserInfoChangedNotification", userInfo);
                        }
                    });

                    UserInfoFragment.this.refreshUserInfo();
                }else {

                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), val != null ? val.toString() : getText(R.string.status_faile), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int requestCode) {

            }
        });
    }

    /**
     * Upload state is shared by the upload thread and its nested callbacks. Each upload overwrites
     * it, so overlapping uploads see the latest values.
     */
    public String uploadToken = "";
    public String uploadKey = "";
    public String localImagePath;
    public String uploadedImageUrl;

    /**
     * Runs on a new thread: reads the whole file (offset 0, length -1), hashes it, requests a
     * token and uploads on a non-UI thread.
     */
    public final void uploadImage(final Uri uri) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                UserInfoFragment.this.localImagePath = uri.getPath();
                byte[] fileBytes = FileUtils.readFileRange(UserInfoFragment.this.localImagePath, 0, -1);

                // If hashing fails, the MD5 falls back to an empty string and the token request
                // still goes ahead.
                String fileMd5 = "";
                try {
                    fileMd5 = Md5Utils.md5OfBytes(fileBytes);
                } catch (Exception e) {
                    e.printStackTrace();

                    fileMd5 = "";
                }

                // The type sent is always jpg, whatever the source file's format.
                final String  type="jpg";

                EmojiDataLayer.getInstance().requestUploadToken(fileMd5, type, new EmojiDataLayer.ResultListener<EmojiDataLayer.UploadResult>() {
                    @Override
                    public void onProgress(String url, long totalBytes, long copyedBytes, int requestCode) {

                    }

                    @Override
                    public void onFinish(EmojiDataLayer.UploadResult val, int requestCode) {
                         // A null token result ends the flow with no message.
                         if (val != null) {
                            UserInfoFragment.this.uploadKey = val.savedKey;
                            UserInfoFragment.this.uploadToken = val.uploadToken;
                            UserInfoFragment.this.uploadedImageUrl = val.dataStoreUrl;
                            Log.d("qiniu", UserInfoFragment.this.uploadedImageUrl);

                            ThreadPools.runOnNonUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UploadManager uploadManager = new UploadManager();

                                    uploadManager.put(UserInfoFragment.this.localImagePath, UserInfoFragment.this.uploadKey, UserInfoFragment.this.uploadToken,
                                            new UpCompletionHandler() {
                                                @Override
                                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                                    Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);

                                                    // Only a non-null response body leads to a save. The
                                                    // new URL is written into the shared userInfo object
                                                    // before it is saved under the image key.
                                                    if (res != null) {
                                                        TYUserPublicInfo userInfo =UserInfoFragment.this.userInfo;
                                                        userInfo.userImageUrl = UserInfoFragment.this.uploadedImageUrl;
                                                        saveUserInfo(userInfo,ProfileKeys.INSTANCE.getImageKey());
                                                    }
                                                }
                                            }, null);
                                }
                            });

                        }

                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int requestCode) {
                        Toast.makeText(getContext(), getText(R.string.status_faile), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }).start();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: result of the crop activity, 204: crop error
        if (requestCode == 203) {
            if (data != null) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                     onImageSelected(result.getUri());
                } else if (resultCode == 204) {

                    Toast.makeText(this.getContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    @Override
    public void onAttach(Context context) {
        // A fixed cache-file Uri, rebuilt from MakerHub's activity on every attach.
        cropOutputUri = Uri.fromFile(new File(MakerHub.getActivity().getCacheDir(), "cropImage.jpeg"));
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment was not set up through showFragment, its own id stands in as the
        // container.
        if (this.containerId == 0) {
            this.containerId = this.getId();
        }
        if(MakerHub.getActivity()!=null) {
            // canExit is saved before night mode is switched off, so onDetach can pass it back.
            previousStatusState=MakerHub.getActivity().canExit();
            MakerHub.getActivity().setNightMode(false);
        }
        View root=inflater.inflate(R.layout.userinfo_fragment, container, false);
        setHasOptionsMenu(true);


        bindCancelButton(root);
        // Falls back to the data layer's current user. userInfo must be set before refreshUserInfo
        // reads it.
        if (userInfo == null) {
            userInfo = EmojiDataLayer.getInstance().getUserInfo();
        }

        // bindViews must run before refreshUserInfo, which writes into the views it looks up.
        bindViews(root);
        refreshUserInfo();
        registerUserInfoListener();
        return root;
    }

    @Override
    public void onDestroyView() {
        if(this.phoneBinder!=null)
        {
            phoneBinder.dispose();
        }
        // Set to null so that onResume skips the refresh until bindViews creates a new binder.
        this.phoneBinder=null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the menu while this screen supplies options.
        menu.clear();
     }




    @Override
    public void onDetach() {
        super.onDetach();

        // This removal pairs with the registration done in each onCreateView.
        NotificationCenter.removeObserver(userInfoListener);
        if(MakerHub.getActivity()!=null) {
            MakerHub.getActivity().setNightMode(previousStatusState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up or home behaves like the cancel button and pops this fragment.
        if (item.getItemId() == android.R.id.home) {
             getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.phoneBinder!=null) {
            phoneBinder.refresh();
        }
    }
}
