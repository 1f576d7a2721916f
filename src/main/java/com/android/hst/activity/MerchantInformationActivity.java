/*
 * Shows a merchant's profile in one activity by swapping among four layouts: a menu, basic
 * details, seven identification photos and a terminal list. The static stepTag records which
 * layout is showing, so the back button and the back key either finish the activity or return to
 * the menu. Photos are fetched on Timer threads by downloadPicture, which stores each one as a
 * Base64 string in a static field plus a drawable, then posts to the static UiHandler, which
 * applies the drawable and shows a toast on the main thread. A photo the user picks from the album
 * or camera is decoded, shown, Base64-encoded into the same static field and, after a confirm
 * dialog, posted to the server on a new thread by uploadPicture. The addPicture and pictureType
 * statics carry which of the seven photo slots a pick, upload or toast belongs to between these
 * callbacks.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.adapter.TerminalInformationListAdapter;
import com.android.hst.common.BitmapUtils;
import com.android.yishua.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MerchantInformationActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private static final String TAG = "MerchantInformationActivity";
    /**
     * Request code for the name, email, address and province edit screens; onActivityResult only
     * logs it, so the displayed values are refreshed by updateView messages rather than by the
     * result itself.
     */
    private static final int Update_Merchant_Information = 11;
    /**
     * Used twice: as the request code for the terminal name and Bluetooth name edit screens, and
     * as the handler message code that makes the terminal list adapter redraw.
     */
    public static final int Update_Terminal_Information = 12;
    
    private Context context;
    private MerchantInformationActivity merchantInformationActivity;
    private static final int REQ_CODE_CAMERA = 1; // 调用系统相机请求码
    private static final int REQ_CODE_PICTURE = 2; // 调用系统相册请求码
    private static final int CROP_PICTURE = 3;
    
    /**
     * Sent as the picBuffer form field in every download request; the local variable of the same
     * name in bitmapToString shadows it and never writes here.
     */
    private static String pictureString = "";
    /**
     * Slot name such as "idCard" or "taxNo", set by downloadPicture and uploadPicture; the
     * ToastShow handler falls back to it when a message carries no String object, which is how
     * upload toasts find their slot.
     */
    private static String pictureType = "";
    /**
     * Base64 JPEG text for each photo slot; being static, they outlive this activity, so
     * initIdentificationPhoto can decode them locally and skip the download for any slot that is
     * already filled.
     */
    public static String idCardFrontPicture = "", idCardBackPicture = "", bankCardPicture = "";
    public static String personalPicture = "", regNoPicture = "", occNoPicture = "", taxNoPicture = "";
    
    /**
     * Camera output location set by getPicture; onActivityResult only processes a camera result
     * while this is non-null.
     */
    private static Uri withdrawalPhotoUri;
    /**
     * Profile values read by the basic information screen and rewritten onto it by the updateView
     * message; public and static so that other screens can change them before posting that
     * message.
     */
    public static String merchantName = "", email = "", province = "", city = "", address = "", terName = "", terminalNumber = "", bluetoothName = "";
    /**
     * Default name only; every onCreate replaces it with a timestamped name before the camera uses
     * it.
     */
    private static String photoName = "pos_withdrawal_photo.jpg";
    public static int photoTag = 1;
    /**
     * Slot of the photo being picked, 1 to 7: front of ID card, back of ID card, bank card,
     * personal photo, regNo, occNo, taxNo. Each slot's click listener sets it; displayImages and
     * the upload dialog read it later.
     */
    private static int addPicture = 1;
    public static boolean hasBeenUpdatedTerName = false, hasBeenUpdatedBluetoothName = false;
    /**
     * Path of the camera output file, set in getPicture just before the camera starts and read by
     * processPicture once the photo has been taken.
     */
    private String imagePath = "";
    private Bitmap bitmap = null;
    /**
     * Instance field initializers run before onCreate, so this file uses whatever photoName held
     * at construction time, not the timestamped name set below.
     */
    private File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
    private Uri imageUri = Uri.fromFile(imageFile);
    
    /**
     * Message code for the handler; the number 2 also matches REQ_CODE_PICTURE, but handler
     * message codes and activity request codes are separate spaces.
     */
    public static final int updateView = 2;
    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread; Timer and
     * upload threads post here to touch views. A new activity instance replaces it.
     */
    public static Handler UiHandler;
    
    /**
     * Holds only the most recently started Timer; each task keeps its own reference, so starting
     * several timers in a row is allowed.
     */
    private static Timer time1;
    /**
     * Written by commitThread but not read by the tasks, which count with their own copy.
     */
    private int countTag = 1;
    public static final int ToastShow = 1;
    /**
     * Text that the next ToastShow message displays; worker threads set it just before posting,
     * and the handler reads it when the message runs.
     */
    private static String ToastString;

    private RelativeLayout basic_imformation, identification_photo, terminalInformation;
    private static ImageView idFrontPhoto, idBackPhoto, bankCardPhoto, personalPhoto, regNoPhoto, occNoPhoto, taxNoPhoto;
    private Button backBtn; // 返回按钮
    private TextView merchantNameText, emailText, provinces, cityText, merchantAddress, merchantStatus;
    private TextView phoneNumber, accountName, bankAccountNumber, accountBank, lastLoginTimeText, lastLoginIPText;
    private RelativeLayout merchantNameLayout, emailLayout, addressLayout, provinceLayout;
    private RelativeLayout terminalNameLayout, bluetoothNameLayout;
    
    /**
     * One drawable per photo slot, built from a decoded bitmap by downloadPicture, displayImages
     * or initIdentificationPhoto and set as the background of the matching ImageView.
     */
    private BitmapDrawable idCardDrawable;
    private BitmapDrawable idCardReverseDrawable;
    private BitmapDrawable bankCardDrawable;
    private BitmapDrawable personDrawable;
    private BitmapDrawable regNoDrawable;
    private BitmapDrawable occNoDrawable;
    private BitmapDrawable taxNoDrawable;
    
    /**
     * Screen marker: 0 before any layout is set, 1 for the menu, 2 for basic details, 3 for photos
     * and 4 for terminals. Back handling only checks for 0 or 1; any other value returns to the
     * menu.
     */
    private static int stepTag = 0;
    private ListView terInforListView;
    private TerminalInformationListAdapter terInforListAdapter;
    
    /**
     * Decode options rebuilt on each compressImageSize call and shared by both decodes inside it.
     */
    private BitmapFactory.Options options;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Keeps the display on for as long as this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        context = MerchantInformationActivity.this;
        merchantInformationActivity = this;
        
        // The pattern uses hh, a 12-hour clock, so two photos taken twelve hours apart on the same
        // day get the same file name.
        photoName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "_posWithdrawalPhoto.jpg";
        Log.e(TAG, "onCreate(), photoName == " + photoName);
        
        // The preferences must be set here because initIdentificationPhoto later reads the
        // download_picture_key flag through these PosApplication statics.
        PosApplication.merchantInformationPrefers = getSharedPreferences("MPOS_SharedPreferences", MODE_PRIVATE);
        PosApplication.merchantInformationEditor = PosApplication.merchantInformationPrefers.edit();
        
        initMerchantInformation();
        
        // Created after the menu layout is built; no messages are posted until the user opens a
        // sub-screen, which starts the first downloads.
        UiHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case ToastShow:
                        // downloadPicture sends its picType as msg.obj, so a "taxNo" result
                        // applies taxNoDrawable even if another download has since changed
                        // pictureType. Upload messages carry no object and fall back to the
                        // pictureType that uploadPicture set.
                        String type = msg.obj instanceof String ? (String) msg.obj : pictureType;
                        if (type.equals("idCard"))
                        {
                            // A slot whose drawable was never built, for example because the
                            // server returned no picBuffer, is left unchanged, but the toast below
                            // still shows.
                            if (idCardDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(idCard),pictureType == " + pictureType);
                                idFrontPhoto.setBackgroundDrawable(idCardDrawable);
                            }
                        }
                        else if (type.equals("idCardReverse"))
                        {
                            if (idCardReverseDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(idCardReverse),pictureType == " + pictureType);
                                idBackPhoto.setBackgroundDrawable(idCardReverseDrawable);
                            }
                        }
                        else if (type.equals("card"))
                        {
                            if (bankCardDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(card),pictureType == " + pictureType);
                                bankCardPhoto.setBackgroundDrawable(bankCardDrawable);
                            }
                        }
                        else if (type.equals("person"))
                        {
                            if (personDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(person),pictureType == " + pictureType);
                                personalPhoto.setBackgroundDrawable(personDrawable);
                            }
                        }
                        else if (type.equals("regNo"))
                        {
                            if (regNoDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(regNo),pictureType == " + pictureType);
                                regNoPhoto.setBackgroundDrawable(regNoDrawable);
                            }
                        }
                        else if (type.equals("occNo"))
                        {
                            if (occNoDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(occNo),pictureType == " + pictureType);
                                occNoPhoto.setBackgroundDrawable(occNoDrawable);
                            }
                        }
                        else if (type.equals("taxNo"))
                        {
                            if (taxNoDrawable != null)
                            {
                                Log.e(TAG, "pictureType.equals(taxNo),pictureType == " + pictureType);
                                taxNoPhoto.setBackgroundDrawable(taxNoDrawable);
                            }
                        }
                        
                        // Shown for every ToastShow message whatever the slot; the text is either
                        // the server's respDesc or a fixed upload or selection message.
                        Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
                        break;
                        
                    // Looks the four text views up again in the current content view before
                    // writing the static values into them; merchantNameText keeps the reference
                    // saved by initMerchantBasicInformation.
                    case updateView:
                        emailText = (TextView) findViewById(R.id.email_id);
                        merchantAddress = (TextView) findViewById(R.id.address_id);
                        provinces = (TextView) findViewById(R.id.provinces_id);
                        cityText = (TextView) findViewById(R.id.city_id);
                        
                        merchantNameText.setText(merchantName);
                        emailText.setText(email);
                        provinces.setText(province);
                        cityText.setText(city);
                        merchantAddress.setText(address);
                        break;
                        
                    // terInforListAdapter is only created by initTerminalInformation, so this
                    // message is meant for the terminal screen.
                    case Update_Terminal_Information:
                        terInforListAdapter.notifyDataSetChanged();
                        break;
                        
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Menu screen, shown from onCreate and whenever back is pressed on a sub-screen.
     * setContentView replaces the whole view tree, so every listener has to be attached again each
     * time.
     */
    private void initMerchantInformation()
    {
        setContentView(R.layout.merchant_information_layout);
        
        backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
        
        basic_imformation = (RelativeLayout) findViewById(R.id.basic_imformation_layout);
        basic_imformation.setOnClickListener(this);
        basic_imformation.setOnTouchListener(this);
        
        identification_photo = (RelativeLayout) findViewById(R.id.identification_photo_layout);
        identification_photo.setOnClickListener(this);
        identification_photo.setOnTouchListener(this);
        
        terminalInformation = (RelativeLayout) findViewById(R.id.terminal_information_layout_id);
        terminalInformation.setOnClickListener(this);
        terminalInformation.setOnTouchListener(this);
        
        // Value 1 makes the next back press finish the activity instead of rebuilding the menu.
        stepTag = 1;
    }
    
    /**
     * Basic details screen, filled from statics in LoginActivity, PosApplication and this class.
     * The editable text views and their rows route clicks to onClick, which opens the matching
     * edit screen.
     */
    private void initMerchantBasicInformation()
    {
        setContentView(R.layout.merchant_basic_information_layout);
        stepTag = 2;
        
        backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
        
        merchantNameText = (TextView) findViewById(R.id.merchant_name_id);
        merchantNameText.setOnClickListener(this);
        
        merchantStatus = (TextView) findViewById(R.id.merchant_status);
        
        phoneNumber = (TextView) findViewById(R.id.mobile_phone_number_id);
        
        emailText = (TextView) findViewById(R.id.email_id);
        emailText.setOnClickListener(this);
        emailText.setOnTouchListener(this);
        
        merchantAddress = (TextView) findViewById(R.id.address_id);
        merchantAddress.setOnClickListener(this);
        merchantAddress.setOnTouchListener(this);
        
        provinces = (TextView) findViewById(R.id.provinces_id);
        provinces.setOnClickListener(this);
        provinces.setOnTouchListener(this);
        
        cityText = (TextView) findViewById(R.id.city_id);
        cityText.setOnClickListener(this);
        cityText.setOnTouchListener(this);
        
        accountName = (TextView) findViewById(R.id.account_name_id);
        accountBank = (TextView) findViewById(R.id.account_bank_id);
        bankAccountNumber = (TextView) findViewById(R.id.bank_account_number_id);
        lastLoginTimeText = (TextView) findViewById(R.id.last_login_time_id);
        lastLoginIPText = (TextView) findViewById(R.id.last_login_ip_id);
        
        // Login time and IP come from LoginActivity statics and are shown read-only; no click
        // listener is attached to them.
        lastLoginTimeText.setText(LoginActivity.lastLoginTime);
        lastLoginIPText.setText(LoginActivity.lastLoginIP);
        
        merchantNameText.setText(merchantName);
        phoneNumber.setText(PosApplication.phoneNumber);
        merchantAddress.setText(address);
        provinces.setText(province);
        cityText.setText(city);
        emailText.setText(email);
        accountName.setText(LoginActivity.accountName);
        bankAccountNumber.setText(LoginActivity.bankCardNo);
        accountBank.setText(LoginActivity.accountBank);
        
        merchantNameLayout = (RelativeLayout) findViewById(R.id.merchant_name_layout);
        merchantNameLayout.setOnClickListener(this);
        
        emailLayout = (RelativeLayout) findViewById(R.id.email_layout);
        emailLayout.setOnClickListener(this);
        emailLayout.setOnTouchListener(this);
        
        addressLayout = (RelativeLayout) findViewById(R.id.address_layout);
        addressLayout.setOnClickListener(this);
        addressLayout.setOnTouchListener(this);
        
        provinceLayout = (RelativeLayout) findViewById(R.id.provinces_layout);
        provinceLayout.setOnClickListener(this);
        provinceLayout.setOnTouchListener(this);
        
        // Maps the account status code to a label: "0", "1" and "4" show not_open, "2"
        // waiting_for_audit, "3" has_been_opened, "5" and "6" the commercial or personal user
        // labels. Any other value leaves the layout's default text.
        Log.e(TAG, "initMerchantBasicInformation(),LoginActivity.enabled == " + LoginActivity.enabled);
        if (LoginActivity.enabled.equals("0"))
        {
            merchantStatus.setText(R.string.not_open);
        }
        else if (LoginActivity.enabled.equals("1"))
        {
            merchantStatus.setText(R.string.not_open);
        }
        else if (LoginActivity.enabled.equals("2"))
        {
            merchantStatus.setText(R.string.waiting_for_audit);
        }
        else if (LoginActivity.enabled.equals("3"))
        {
            merchantStatus.setText(R.string.has_been_opened);
        }
        else if (LoginActivity.enabled.equals("4"))
        {
            merchantStatus.setText(R.string.not_open);
        }
        else if (LoginActivity.enabled.equals("5"))
        {
            merchantStatus.setText(R.string.commercial_version_of_the_user);
        }
        else if (LoginActivity.enabled.equals("6"))
        {
            merchantStatus.setText(R.string.personal_version_of_the_user);
        }
    }
    
    /**
     * Photo screen. On the first visit ever, it downloads all seven photos in sequence; on later
     * visits, it decodes each slot's cached Base64 string and starts a one-shot download only for
     * empty slots.
     */
    private void initIdentificationPhoto()
    {
        setContentView(R.layout.identification_photo_layout);
        stepTag = 3;
        
        backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
        
        idFrontPhoto = (ImageView) findViewById(R.id.id_front_picture);
        idBackPhoto = (ImageView) findViewById(R.id.id_back_picture);
        
        personalPhoto = (ImageView) findViewById(R.id.personal_image_id);
        bankCardPhoto = (ImageView) findViewById(R.id.bank_card_picture_id);
        regNoPhoto = (ImageView) findViewById(R.id.business_license_id);
        occNoPhoto = (ImageView) findViewById(R.id.institutional_framework_id);
        taxNoPhoto = (ImageView) findViewById(R.id.tax_registration_id);
        
        // The flag defaults to false, so a fresh install takes the else branch below and downloads
        // every photo.
        boolean isDownloadPicture = PosApplication.merchantInformationPrefers.getBoolean("download_picture_key", false);
        Log.e(TAG, "pictureType.equals(taxNo),isDownloadPicture == " + isDownloadPicture);
        // 首次进入时依次下载全部照片，之后只下载本地没有的照片
        if (isDownloadPicture)
        {
            // Example: if only taxNoPicture is empty, six slots are decoded here and a single
            // timer for slot 7 fetches that photo 1.8 s later.
            if (idCardFrontPicture == null || "".equals(idCardFrontPicture))
                commitThread(1, false);
            else
            {
                // The shared bitmap field is overwritten by each slot's decode; only the drawables
                // keep a reference to each picture.
                bitmap = stringToBitmap(idCardFrontPicture);
                idCardDrawable = new BitmapDrawable(getResources(), bitmap);
                idFrontPhoto.setBackgroundDrawable(idCardDrawable);
            }
            
            if (idCardBackPicture == null || "".equals(idCardBackPicture))
                commitThread(2, false);
            else
            {
                bitmap = stringToBitmap(idCardBackPicture);
                idCardReverseDrawable = new BitmapDrawable(getResources(), bitmap);
                idBackPhoto.setBackgroundDrawable(idCardReverseDrawable);
            }
            
            if (bankCardPicture == null || "".equals(bankCardPicture))
                commitThread(3, false);
            else
            {
                bitmap = stringToBitmap(bankCardPicture);
                bankCardDrawable = new BitmapDrawable(getResources(), bitmap);
                bankCardPhoto.setBackgroundDrawable(bankCardDrawable);
            }
            
            if (personalPicture == null || "".equals(personalPicture))
                commitThread(4, false);
            else
            {
                bitmap = stringToBitmap(personalPicture);
                personDrawable = new BitmapDrawable(getResources(), bitmap);
                personalPhoto.setBackgroundDrawable(personDrawable);
            }
            
            if (regNoPicture == null || "".equals(regNoPicture))
                commitThread(5, false);
            else
            {
                bitmap = stringToBitmap(regNoPicture);
                regNoDrawable = new BitmapDrawable(getResources(), bitmap);
                regNoPhoto.setBackgroundDrawable(regNoDrawable);
            }
            
            if (occNoPicture == null || "".equals(occNoPicture))
                commitThread(6, false);
            else
            {
                bitmap = stringToBitmap(occNoPicture);
                occNoDrawable = new BitmapDrawable(getResources(), bitmap);
                occNoPhoto.setBackgroundDrawable(occNoDrawable);
            }
            
            if (taxNoPicture == null || "".equals(taxNoPicture))
                commitThread(7, false);
            else
            {
                bitmap = stringToBitmap(taxNoPicture);
                taxNoDrawable = new BitmapDrawable(getResources(), bitmap);
                taxNoPhoto.setBackgroundDrawable(taxNoDrawable);
            }
        }
        else
        {
            // One counting timer walks slots 1 to 7, one download every 1.2 s. The flag is
            // committed right away, before any download has finished, so the next visit uses the
            // per-slot branch even if these downloads fail.
            commitThread(1, true);
            PosApplication.merchantInformationEditor.putBoolean("download_picture_key", true);
            PosApplication.merchantInformationEditor.commit();
        }
        
        // Each listener records its slot in addPicture before opening the source chooser, so the
        // later onActivityResult and displayImages calls know where the photo belongs.
        idFrontPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 1;
                // 已开通的商户不能修改照片
                if (!"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        idBackPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 2;
                // 已开通的商户不能修改照片
                if (!"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        bankCardPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 3;
                // 已开通的商户不能修改照片
                if (!"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        // For the personal, regNo, occNo and taxNo slots, an empty picture can still be added
        // while the status is "3"; the first three slots cannot be changed at all in that status.
        personalPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 4;
                // 1.如果个人照片没有的时候可以随便弹出添加
                // 2.如果个人照片存在，并且不是已开通状态，则弹出
                if (personalPicture == null || "".equals(personalPicture) || !"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        regNoPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 5;
                
                if (regNoPicture == null || "".equals(regNoPicture) || !"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        occNoPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 6;
                
                if (occNoPicture == null || "".equals(occNoPicture) || !"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
        
        taxNoPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPicture = 7;
                
                if (taxNoPicture == null || "".equals(taxNoPicture) || !"3".equals(LoginActivity.enabled))
                    getPicture();
            }
        });
    }
    
    /**
     * Terminal screen; the adapter receives this activity, and the Update_Terminal_Information
     * handler message makes the list redraw.
     */
    private void initTerminalInformation()
    {
        setContentView(R.layout.terminal_information_layout);
        stepTag = 4;
        
        backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
        
        terInforListView = (ListView) findViewById(R.id.terminal_list_view_id);
        terInforListAdapter = new TerminalInformationListAdapter(merchantInformationActivity);
        terInforListView.setAdapter(terInforListAdapter);
        
        terInforListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
    }
    
    // 调用一个定时器
    private void commitThread(final int tag, final boolean isCount)
    {
        // Each call creates its own Timer thread. The task waits 1800 ms, then runs every 1200 ms.
        // With isCount true and tag 1, slots 1 to 7 download at 1.8, 3.0, 4.2, 5.4, 6.6, 7.8 and
        // 9.0 s, and at 10.2 s the count reaches 8 and the timer stops.
        countTag = tag;
        
        time1 = new Timer();
        time1.schedule(new TimerTask()
        {
            // each timer keeps its own picture number and cancels itself, not the last one started
            private int countTag = tag;
            // This initializer runs when the task is constructed, which is after the assignment
            // above and before schedule, so it picks up the Timer just created.
            private final Timer time1 = MerchantInformationActivity.time1;
            
            @Override
            public void run()
            {
                Log.e(TAG, "run(),tag == " + countTag);
                
                // 判断结束条件
                if (8 == countTag)
                {
                    // Cancelling the Timer ends its background thread; cancelling the task stops
                    // further runs even if the Timer were reused.
                    time1.cancel();
                    cancel();
                    Log.e(TAG, "run(),cancel(); tag == " + countTag);
                    return;
                }
                
                if (1 == countTag)
                {
                    downloadPicture("idCard");
                    // In one-shot mode, the single download is followed by cancelling, so each
                    // such timer fetches exactly one slot.
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (2 == countTag)
                {
                    downloadPicture("idCardReverse");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (3 == countTag)
                {
                    downloadPicture("card");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (4 == countTag)
                {
                    downloadPicture("person");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (5 == countTag)
                {
                    downloadPicture("regNo");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (6 == countTag)
                {
                    downloadPicture("occNo");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
                else if (7 == countTag)
                {
                    downloadPicture("taxNo");
                    if (isCount)
                        countTag += 1;
                    else
                    {
                        time1.cancel();
                        cancel();
                    }
                }
            }
        }, 1800, 1200);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.e(TAG, "onResume()");
    }
    
    /**
     * One handler serves all four layouts. Ids shared across layouts, such as back_btn_id, behave
     * the same on every screen because only one layout is shown at a time.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            case R.id.back_btn_id:
                // Stop at the menu (1) or before any layout (0); from any sub-screen, rebuild the
                // menu instead of finishing.
                if (1 == stepTag || 0 == stepTag)
                    finish();
                else
                    initMerchantInformation();
                break;
                
            case R.id.basic_imformation_layout:
                initMerchantBasicInformation();
                // Repeats the value initMerchantBasicInformation already set.
                stepTag = 2;
                break;
                
            case R.id.identification_photo_layout:
                initIdentificationPhoto();
                // Overwrites the 3 set by initIdentificationPhoto; back handling treats 2 and 3
                // alike, since it only checks for 0 or 1.
                stepTag = 2;
                break;
                
            case R.id.terminal_information_layout_id:
                initTerminalInformation();
                break;
                
            // The row and its text view open the same edit screen. All four edit screens share
            // request code 11, and their result is only logged.
            case R.id.merchant_name_layout:
            case R.id.merchant_name_id:
                intent = new Intent(MerchantInformationActivity.this, ModifyMerchantNameActivity.class);
                startActivityForResult(intent, Update_Merchant_Information);
                break;
                
            case R.id.email_layout:
            case R.id.email_id:
                Log.e(TAG, "case R.id.email_layout:");
                intent = new Intent(MerchantInformationActivity.this, ModifyEmailActivity.class);
                startActivityForResult(intent, Update_Merchant_Information);
                break;
                
            case R.id.address_layout:
            case R.id.address_id:
                intent = new Intent(MerchantInformationActivity.this, ModifyAddressActivity.class);
                startActivityForResult(intent, Update_Merchant_Information);
                break;
                
            case R.id.provinces_layout:
            case R.id.provinces_id:
            case R.id.city_id:
                intent = new Intent(MerchantInformationActivity.this, ModifyProvinceActivity.class);
                startActivityForResult(intent, Update_Merchant_Information);
                break;
                
            // Clicks here are logged only.
            case R.id.terminal_number_layout:
                Log.e(TAG, "case R.id.terminal_number_layout:");
                
                break;
                
            // Terminal name and Bluetooth name edits return under request code 12, which
            // onActivityResult does not handle.
            case R.id.terminal_name_layout:
                Log.e(TAG, "case R.id.terminal_name_layout:");
                intent = new Intent(MerchantInformationActivity.this, ModifyTerminalNameActivity.class);
                startActivityForResult(intent, Update_Terminal_Information);
                break;
                
            case R.id.bluetooth_name_layout:
                Log.e(TAG, "case R.id.bluetooth_name_layout:");
                intent = new Intent(MerchantInformationActivity.this, ModifyBluetoothNameActivity.class);
                startActivityForResult(intent, Update_Terminal_Information);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Gives touch feedback: gray for the menu rows and blue for the edit rows on press, white
     * again on release or cancel. Returning false lets the view keep processing the touch, so
     * onClick still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            case R.id.basic_imformation_layout:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        basic_imformation.setBackgroundColor(getResources().getColor(R.color.gray));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        basic_imformation.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        basic_imformation.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.email_layout:
            // Touches on the email text view color the whole email row, so the text view and its
            // row look alike when pressed.
            case R.id.email_id:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        emailLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        emailLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        emailLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.address_layout:
            case R.id.address_id:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        addressLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        addressLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        addressLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.provinces_layout:
            case R.id.provinces_id:
            case R.id.city_id:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        provinceLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        provinceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        provinceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.identification_photo_layout:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        identification_photo.setBackgroundColor(getResources().getColor(R.color.gray));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        identification_photo.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        identification_photo.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.terminal_information_layout_id:
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        terminalInformation.setBackgroundColor(getResources().getColor(R.color.gray));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        terminalInformation.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        terminalInformation.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.terminal_name_layout:
                Log.e(TAG, "case R.id.terminal_name_layout:");
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        terminalNameLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        terminalNameLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        terminalNameLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case R.id.bluetooth_name_layout:
                Log.e(TAG, "case R.id.terminal_name_layout:");
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        bluetoothNameLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        bluetoothNameLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    case MotionEvent.ACTION_CANCEL:
                        bluetoothNameLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                        
                    default:
                        break;
                }
                break;
                
            default:
                break;
        }
        
        return false;
    }
    
    /**
     * Runs on a Timer thread, since network calls cannot run on the main thread. It posts the
     * login fields and a picType as a URL-encoded form and returns true in every path; failures
     * are only logged.
     */
    private boolean downloadPicture(String picType)
    {
        String url = "https://api.example/mpos/api/basemgr/downLoadPic";
        
        HttpPost httpPost = new HttpPost(url);
        
        try
        {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // 要传递的参数.
            nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
            nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
            nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
            nvps.add(new BasicNameValuePair("picExtName", "png"));
            nvps.add(new BasicNameValuePair("picType", picType));
            // picBuffer carries the pictureString static, which this code does not set anywhere.
            nvps.add(new BasicNameValuePair("picBuffer", pictureString));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            
            // PosApplication supplies a fresh client for each request.
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            Log.e(TAG, "downloadPicture(),code == " + code);
            
            // A non-200 status changes nothing and shows no toast.
            if (code == 200)
            {
                String receivedData = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObj = new JSONObject(receivedData);
                
                // A present, non-empty picBuffer is decoded and stored as both the slot's Base64
                // string and its drawable. The drawable is built here on the worker thread but
                // only applied to the view by the handler on the main thread.
                if (!jsonObj.isNull("picBuffer"))
                {
                    String picBuffer = jsonObj.getString("picBuffer");
                    if (!"".equals(picBuffer))
                    {
                        Bitmap bitmap = stringToBitmap(picBuffer);
                        
                        if (picType.equals("idCard"))
                        {
                            pictureType = "idCard";
                            idCardFrontPicture = picBuffer;
                            idCardDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("idCardReverse"))
                        {
                            pictureType = "idCardReverse";
                            idCardBackPicture = picBuffer;
                            idCardReverseDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("card"))
                        {
                            pictureType = "card";
                            bankCardPicture = picBuffer;
                            bankCardDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("person"))
                        {
                            pictureType = "person";
                            personalPicture = picBuffer;
                            personDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("regNo"))
                        {
                            pictureType = "regNo";
                            regNoPicture = picBuffer;
                            regNoDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("occNo"))
                        {
                            pictureType = "occNo";
                            occNoPicture = picBuffer;
                            occNoDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        else if (picType.equals("taxNo"))
                        {
                            pictureType = "taxNo";
                            taxNoPicture = picBuffer;
                            taxNoDrawable = new BitmapDrawable(getResources(), bitmap);
                        }
                    }
                    // Set even when picBuffer is empty, so the handler's fallback still names the
                    // slot that was asked for.
                    pictureType = picType;
                    Log.e(TAG, "downloadPicture(), pictureType == " + pictureType);
                }
                else
                {
                    Log.e(TAG, "downloadPicture(), jsonObj.isNull(picBuffer)");
                }
                // getString throws JSONException when respCode or respDesc is missing; the generic
                // catch below then logs it and skips the toast.
                String respCode = jsonObj.getString("respCode");
                Log.e(TAG, "downloadPicture(),respCode == " + respCode);
                String respDesc = jsonObj.getString("respDesc");
                Log.e(TAG, "downloadPicture(),respDesc == " + respDesc);
                
                ToastString = respDesc;
                // The slot name travels with the message, so parallel one-shot downloads each
                // update their own ImageView.
                UiHandler.obtainMessage(ToastShow, picType).sendToTarget();
            }
            
        }
        catch (ClientProtocolException e)
        {
            Log.e(TAG, "downloadPicture(),ClientProtocolException e == " + e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "downloadPicture(),IOException e == " + e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "downloadPicture(),Exception e == " + e);
        }
        return true;
    }
    
    /**
     * Mirrors the back button: finish at the menu, otherwise rebuild the menu. It returns false
     * for the back key after handling it, and passes every other key to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        
        boolean result = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.e(TAG, "onKeyDown(),stepTag == " + stepTag);
            if (1 == stepTag || 0 == stepTag)
                finish();
            else
                initMerchantInformation();
            
            result = false;
        }
        else
            result = super.onKeyDown(keyCode, event);
        
        return result;
    }
    
    /**
     * Decodes Base64.DEFAULT text into a bitmap. It returns null when the text is not valid
     * Base64, since the exception is caught, or when the bytes are not an image BitmapFactory can
     * decode.
     */
    public Bitmap stringToBitmap(String string)
    {
        Bitmap bitmap = null;
        try
        {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Runs on the thread started by uploadPictureThread. Tags 1 to 7 pick the slot's picType and
     * Base64 string; any other tag sends the form without picType or picBuffer. Every outcome
     * dismisses the progress dialog and queues a toast.
     */
    private boolean uploadPicture(int tag)
    {
        String url = "https://api.example/mpos/api/basemgr/uploadPic";
        HttpPost httpPost = new HttpPost(url);
        
        try
        {
            Log.e(TAG, "uploadPicture(), tag == " + tag);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // 要传递的参数.
            nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
            nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
            nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
            nvps.add(new BasicNameValuePair("picExtName", "png"));
            if (1 == tag)
            {
                // Setting pictureType before the request lets the empty ToastShow messages below
                // resolve to this slot in the handler.
                pictureType = "idCard";
                nvps.add(new BasicNameValuePair("picType", "idCard"));
                nvps.add(new BasicNameValuePair("picBuffer", idCardFrontPicture));
                Log.e(TAG, "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idFrontPicture));");
            }
            else if (2 == tag)
            {
                pictureType = "idCardReverse";
                nvps.add(new BasicNameValuePair("picType", "idCardReverse"));
                nvps.add(new BasicNameValuePair("picBuffer", idCardBackPicture));
                Log.e(TAG, "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idBackPicture));");
            }
            else if (3 == tag)
            {
                pictureType = "card";
                nvps.add(new BasicNameValuePair("picType", "card"));
                nvps.add(new BasicNameValuePair("picBuffer", bankCardPicture));
                Log.e(TAG, "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, bankCardPicture));");
            }
            
            if (4 == tag)
            {
                pictureType = "person";
                nvps.add(new BasicNameValuePair("picType", "person"));
                nvps.add(new BasicNameValuePair("picBuffer", personalPicture));
            }
            else if (5 == tag)
            {
                pictureType = "regNo";
                nvps.add(new BasicNameValuePair("picType", "regNo"));
                nvps.add(new BasicNameValuePair("picBuffer", regNoPicture));
            }
            else if (6 == tag)
            {
                pictureType = "occNo";
                nvps.add(new BasicNameValuePair("picType", "occNo"));
                nvps.add(new BasicNameValuePair("picBuffer", occNoPicture));
            }
            else if (7 == tag)
            {
                pictureType = "taxNo";
                nvps.add(new BasicNameValuePair("picType", "taxNo"));
                nvps.add(new BasicNameValuePair("picBuffer", taxNoPicture));
            }
            
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
            
            int code = httpResponse.getStatusLine().getStatusCode();
            Log.e(TAG, "uploadPicture(),code == " + code);
            
            if (code == 200)
            {
                String receivedData = EntityUtils.toString(httpResponse.getEntity());
                
                JSONObject jsonObj = new JSONObject(receivedData);
                
                String respCode = jsonObj.getString("respCode");
                String respDesc = jsonObj.getString("respDesc");
                
                Log.e(TAG, "login(),respCode == " + respCode);
                Log.e(TAG, "login(),respDesc == " + respDesc);
                
                // Only respCode "0000" counts as success; any other code, a non-200 status or any
                // exception leads to the failure toast.
                if (respCode.equals("0000"))
                {
                    PosApplication.dialogToastDismiss(merchantInformationActivity);
                    ToastString = "照片上传成功！";
                    UiHandler.sendEmptyMessage(ToastShow);        
                }
                else
                {
                    ToastString = "照片上传失败！";
                    UiHandler.sendEmptyMessage(ToastShow);
                    PosApplication.dialogToastDismiss(merchantInformationActivity);
                }
            }
            else
            {
                ToastString = "照片上传失败！";
                UiHandler.sendEmptyMessage(ToastShow);
                PosApplication.dialogToastDismiss(merchantInformationActivity);
            }
        }
        catch (ClientProtocolException e)
        {
            Log.e(TAG, "uploadPicture(),ClientProtocolException e == " + e);
            ToastString = "照片上传失败！";
            UiHandler.sendEmptyMessage(ToastShow);
            PosApplication.dialogToastDismiss(merchantInformationActivity);
        }
        catch (IOException e)
        {
            Log.e(TAG, "uploadPicture(),IOException e == " + e);
            ToastString = "照片上传失败！";
            UiHandler.sendEmptyMessage(ToastShow);
            PosApplication.dialogToastDismiss(merchantInformationActivity);
        }
        catch (Exception e)
        {
            Log.e(TAG, "uploadPicture(),Exception e == " + e);
            ToastString = "照片上传失败！";
            UiHandler.sendEmptyMessage(ToastShow);
            PosApplication.dialogToastDismiss(merchantInformationActivity);
        }
        return true;
    }
    
    /**
     * Shows the progress dialog on the calling UI thread, then uploads on a plain thread whose
     * handle is not kept; uploadPicture closes the dialog when it finishes.
     */
    private void uploadPictureThread(final int tag)
    {
        PosApplication.dialogToast(merchantInformationActivity, "", "正在上传...");
        
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "uploadPictureThread run()");
                
                uploadPicture(tag);
            }
        }).start();
    }
    
    @Override
    protected void onDestroy()
    {
        // 在此回收bitmap
        super.onDestroy();
        
        // BitmapUtils.convertedBitmap is a shared static, so it is recycled and cleared here;
        // getPicture checks it the same way before starting the camera.
        if (BitmapUtils.convertedBitmap != null && !BitmapUtils.convertedBitmap.isRecycled())
        {
            BitmapUtils.convertedBitmap.recycle();
            BitmapUtils.convertedBitmap = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled pickers or cameras return something other than RESULT_OK and leave all state
        // untouched.
        if (resultCode == RESULT_OK)
        {
            bitmap = null;
            switch (requestCode)
            {
                case REQ_CODE_CAMERA:
                    // The storage state is only logged; the camera result is processed whether or
                    // not storage is mounted.
                    String sdState = Environment.getExternalStorageState();
                    Log.e(TAG, "onActivityResult(), sdState == " + sdState);
                    if (!sdState.equals(Environment.MEDIA_MOUNTED))
                    {
                        Log.e(TAG, "onActivityResult(), sd card unmount");
                    }
                    else
                    {
                        Log.e(TAG, "onActivityResult(), SD card has been mounted");
                    }
                    
                    // processPicture reads the file at imagePath, which getPicture set together
                    // with withdrawalPhotoUri, so both point to the same camera output file.
                    if (withdrawalPhotoUri != null)
                        processPicture(withdrawalPhotoUri);
                    break;
                    
                case REQ_CODE_PICTURE:
                    // An album result without data shows a retry toast and stops; a null Uri
                    // inside the data is skipped without a message.
                    if (data == null)
                    {
                        ToastString = "不能获取照片，请重新选择！";
                        UiHandler.sendEmptyMessage(ToastShow);
                        break;
                    }
                    Uri pictureUri = data.getData();
                    Log.e(TAG, "onActivityResult(),case REQ_CODE_PICTURE: pictureUri == " + pictureUri);
                    if (pictureUri != null)
                        processPictureFromAlbum(pictureUri);
                    break;
                case Update_Merchant_Information:
                    Log.i(TAG, "case Update_Merchant_Information:");
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Handles a camera photo. The uri is only logged; the file is read from imagePath. A
     * compressed copy is written under a name derived by BitmapUtils from that path, while the
     * bitmap shown is decoded from the original imagePath.
     */
    private void processPicture(Uri uri)
    {
        Log.e(TAG, "processPicture(Uri uri), uri == " + uri);
        
        Log.e(TAG, "processPicture(Uri uri), imagePath == " + imagePath);
        String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
        BitmapUtils.compressBitmap(imagePath, targetPath, 640);
        
        bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
        
        displayImages(bitmap);
    }
    
    /**
     * Handles an album pick by asking the content resolver for the image's file path in the
     * MediaStore DATA column, then treating that path the same way processPicture treats a camera
     * file. A null cursor ends the method silently.
     */
    private void processPictureFromAlbum(Uri uri)
    {
        Log.e(TAG, "processPicture(Uri uri), uri == " + uri);
        String[] filePathColumns = { MediaStore.Images.Media.DATA };
        Cursor c = getContentResolver().query(uri, filePathColumns, null, null, null);
        if (c != null)
        {
            c.moveToFirst();
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String imagePath = c.getString(columnIndex);
            
            Log.e(TAG, "processPicture(Uri uri), imagePath == " + imagePath);
            
            // An empty path shows a retry toast; the cursor is closed before returning, just as it
            // is after a successful display.
            if (imagePath == null || "".equals(imagePath))
            {
                ToastString = "不能获取图片的路径，请重新选择！";
                UiHandler.sendEmptyMessage(ToastShow);
                c.close();
                return;
            }
            
            String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
            BitmapUtils.compressBitmap(imagePath, targetPath, 640);
            
            bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
            
            displayImages(bitmap);
            c.close();
        }
    }
    
    /**
     * Starts the system crop activity on the given image. With return-data true, the cropped
     * bitmap comes back in the result extras under the given request code.
     */
    protected void cropImageUri(Uri uri, int outputX, int outputY, int requestCode)
    {
        Log.e(TAG, "cropImageUri()");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2.6);
        // 输出图片大小
        intent.putExtra("outputX", outputX);
        
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Returns null when the content Uri cannot be opened, and also when BitmapFactory cannot
     * decode the stream.
     */
    private Bitmap decodeUriAsBitmap(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
    
    /**
     * A null bitmap is ignored: nothing is stored, shown or asked. Otherwise the slot chosen by
     * addPicture gets the Base64 text, a drawable and a background before the user confirms, so
     * cancelling the dialog still leaves the new picture stored and shown locally.
     */
    private void displayImages(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            if (1 == addPicture)
            {
                idCardFrontPicture = bitmapToString(bitmap);
                idCardDrawable = new BitmapDrawable(getResources(), bitmap);
                idFrontPhoto.setBackgroundDrawable(idCardDrawable);
            }
            else if (2 == addPicture)
            {
                idCardBackPicture = bitmapToString(bitmap);
                idCardReverseDrawable = new BitmapDrawable(getResources(), bitmap);
                idBackPhoto.setBackgroundDrawable(idCardReverseDrawable);
            }
            else if (3 == addPicture)
            {
                bankCardPicture = bitmapToString(bitmap);
                bankCardDrawable = new BitmapDrawable(getResources(), bitmap);
                bankCardPhoto.setBackgroundDrawable(bankCardDrawable);
            }
            else if (4 == addPicture)
            {
                personalPicture = bitmapToString(bitmap);
                personDrawable = new BitmapDrawable(getResources(), bitmap);
                personalPhoto.setBackgroundDrawable(personDrawable);
            }
            else if (5 == addPicture)
            {
                regNoPicture = bitmapToString(bitmap);
                regNoDrawable = new BitmapDrawable(getResources(), bitmap);
                regNoPhoto.setBackgroundDrawable(regNoDrawable);
            }
            else if (6 == addPicture)
            {
                occNoPicture = bitmapToString(bitmap);
                occNoDrawable = new BitmapDrawable(getResources(), bitmap);
                occNoPhoto.setBackgroundDrawable(occNoDrawable);
            }
            else if (7 == addPicture)
            {
                taxNoPicture = bitmapToString(bitmap);
                taxNoDrawable = new BitmapDrawable(getResources(), bitmap);
                taxNoPhoto.setBackgroundDrawable(taxNoDrawable);
            }
            
            if (bitmap != null)
            {
                // 让用户确认是否上传
                @SuppressWarnings("deprecation")
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("确定上传？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Starts an upload for the slot addPicture holds when OK is tapped;
                            // the chain passes values 1 to 7 through unchanged and ignores any
                            // other value.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // 商户修改照片并上传
                                if (1 == addPicture)
                                    uploadPictureThread(1);
                                else if (2 == addPicture)
                                    uploadPictureThread(2);
                                else if (3 == addPicture)
                                    uploadPictureThread(3);
                                else if (4 == addPicture)
                                    uploadPictureThread(4);
                                else if (5 == addPicture)
                                    uploadPictureThread(5);
                                else if (6 == addPicture)
                                    uploadPictureThread(6);
                                else if (7 == addPicture)
                                    uploadPictureThread(7);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
    }
    
    /**
     * Re-encodes as JPEG, lowering quality by 10 until the encoded size is at most 1024 KB.
     * Example: 1500 KB at quality 100 is retried at 90, 80 and so on. Sizes use integer division,
     * so 1024.9 KB counts as 1024 and ends the loop.
     */
    private Bitmap compressImageQuality(Bitmap bitmapImage)
    {
        Bitmap bitmap = null;
        try
        {
            // A null input returns null without showing a toast.
            if (bitmapImage != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 初始化一个流对象
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 把bitmap以100%质量压缩到baos中
                int options = 100;
                Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 1 == " + baos.toByteArray().length);
                Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
                // 循环判断压缩后图片是否大于1M,大于继续压缩
                while (baos.toByteArray().length / 1024 > 1024)
                {
                    baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
                    options -= 10;// 图片质量每次减少10
                    // If the quality falls below 0 after ten reductions, compress throws
                    // IllegalArgumentException, which the catch below turns into the "photo too
                    // large" toast.
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, options, baos);// 将压缩后的图片保存到baos中
                    Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 2 == " + baos.toByteArray().length);
                    Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
                }
                
                Log.e(TAG, "compressImageQuality(), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
                ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
                bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
                isBm.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "compressImageQuality(Bitmap imageBitmap),e == " + e);
            ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
            UiHandler.sendEmptyMessage(ToastShow);
        }
        return bitmap;
    }
    
    /**
     * Encodes the bitmap at quality 100. Output under 1 MB is decoded straight back with default
     * options; larger output is re-encoded down to about 800 KB and decoded with a sample size.
     * The result is then passed through compressImageQuality.
     */
    private Bitmap compressImageSize(Bitmap imageBitmap)
    {
        Log.e(TAG, "compressImageSize(Bitmap image)");
        Log.e(TAG, "compressImageSize(Bitmap bitmapImage), imageBitmap.getWidth() == " + imageBitmap.getWidth());
        Log.e(TAG, "compressImageSize(Bitmap bitmapImage), imageBitmap.getHeight() == " + imageBitmap.getHeight());
        Bitmap bitmap = null;
        options = new BitmapFactory.Options();
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 初始化一个流对象
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 把bitmap以100%质量压缩到baos中
            Log.e(TAG, "compressImageSize(),baos.toByteArray().length 1 == " + baos.toByteArray().length);
            Log.e(TAG, "compressImageSize(),baos.toByteArray().length / 1024 == " + baos.toByteArray().length / 1024);
            if (baos.toByteArray().length / 1024 >= 1024)// 判断如果图片不小于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            {
                options.inPurgeable = true;
                options.inSampleSize = 1;
                // Example: 5000 KB encoded gives inSampleSize 4, and 2000 KB gives 2. Because this
                // block only runs from 1024 KB upward, the last branch always matches when none of
                // the larger ones do.
                if (baos.toByteArray().length / 1024 > 10240)// 大于10M图片
                    options.inSampleSize = 8;
                else if (baos.toByteArray().length / 1024 > 8192)// 大于8M图片
                    options.inSampleSize = 6;
                else if (baos.toByteArray().length / 1024 > 3072)// 大于3M图片
                    options.inSampleSize = 4;
                else if (baos.toByteArray().length / 1024 > 800)
                    options.inSampleSize = 2;
                int compress = 100;
                // 循环判断压缩后图片是否大于800kb,大于继续压缩
                while (baos.toByteArray().length / 1024 > 800)
                {
                    baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
                    compress -= 5;// 图片质量每次减少5
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, compress, baos);// 将压缩后的图片保存到baos中
                    Log.e(TAG, "compressImageSize(Bitmap bitmapImage), compressionRatio == " + compress);
                    Log.e(TAG, "compressImageSize(Bitmap bitmapImage), baos.toByteArray().length 2 == " + baos.toByteArray().length);
                    Log.e(TAG, "compressImageSize(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
                }
                
                Log.e(TAG, "compressImageSize(), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
                
                options.inTempStorage = new byte[100 * 1024];
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inInputShareable = true;
                // A decode with inJustDecodeBounds set returns null and only fills outWidth and
                // outHeight, so the bitmap assigned just below is null until the second decode.
                options.inJustDecodeBounds = true;
                Log.e(TAG, "compressImageSize(),options.inSampleSize == " + options.inSampleSize);
                
                ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
                bitmap = BitmapFactory.decodeStream(isBm, null, options);// 把ByteArrayInputStream数据生成图片
                
                options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                Log.e(TAG, "compressImageSize(),options.inTargetDensity == " + options.inTargetDensity);
                options.inScaled = true;
            }
            // This decode applies every option set above, including inSampleSize; for example, a
            // sample size of 2 halves both sides of a 4000x3000 image to 2000x1500.
            options.inJustDecodeBounds = false;
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
            bitmap = BitmapFactory.decodeStream(isBm, null, options);// 把ByteArrayInputStream数据生成图片
            
            Log.e(TAG, "compressImageSize(), bitmap == " + bitmap);
            Log.e(TAG, "compressImageSize(), baos.toByteArray().length/1024 == " + baos.toByteArray().length / 1024);
        }
        catch (Exception e)
        {
            Log.e(TAG, "compressImageSize(Bitmap imageBitmap), e == " + e);
            ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
            UiHandler.sendEmptyMessage(ToastShow);
        }
        Log.e(TAG, "compressImageSize(),bitmap == " + bitmap);
        // A failed decode passes null on, and compressImageQuality then returns null.
        return compressImageQuality(bitmap);
    }
    
    // 商户自己添加照片，可以采用相册和相机
    @SuppressLint("SdCardPath")
    private void getPicture()
    {
        // The chooser's item order comes from the update_photo array resource: index 0 opens the
        // album picker and index 1 the camera. Reordering that array changes which branch runs.
        new AlertDialog.Builder(this).setTitle(R.string.id_photo).setItems(R.array.update_photo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // 通过which来判断用户选择了什么
                switch (which)
                {
                    case 0:
                        Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(picture, REQ_CODE_PICTURE);
                        break;
                        
                    case 1:
                        // Frees the shared converted bitmap before a new capture, so a leftover
                        // picture does not stay in memory while the camera runs.
                        if (BitmapUtils.convertedBitmap != null && !BitmapUtils.convertedBitmap.isRecycled())
                        {
                            BitmapUtils.convertedBitmap.recycle();
                            BitmapUtils.convertedBitmap = null;
                        }
                        File photoFile = null;
                        try
                        {
                            // The same path goes into imagePath and into the camera's EXTRA_OUTPUT
                            // Uri, so processPicture reads exactly the file the camera wrote.
                            imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName;
                            Log.e(TAG, "case R.id.photograph_id: imagePath == " + imagePath);
                            photoFile = new File(
                                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        withdrawalPhotoUri = Uri.fromFile(photoFile);
                        Log.e(TAG, "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra("orientation", 0);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, withdrawalPhotoUri);
                        startActivityForResult(cameraIntent, REQ_CODE_CAMERA);
                        break;
                    default:
                        break;
                }
            }
        }).create().show();
    }
    
    /**
     * Encodes a bitmap as JPEG at quality 78 and then as Base64.DEFAULT text, which includes line
     * breaks; stringToBitmap decodes with the same flag. A null bitmap gives null.
     */
    private String bitmapToString(Bitmap bitm)        
    {        
        String pictureString = null;        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();        
        if (bitm != null && baos != null)
        {        
            bitm.compress(Bitmap.CompressFormat.JPEG, 78, baos);              
            byte[] bytes = baos.toByteArray();
            pictureString = Base64.encodeToString(bytes, Base64.DEFAULT);       
        }        
        return pictureString;        
    }   
}
