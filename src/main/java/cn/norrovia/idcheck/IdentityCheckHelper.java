/*
 * Static helpers for a name and identity-number check. They read the two inputs from a view's
 * EditText fields, reject empty fields with a toast, and validate the number's format, birth date
 * and weighted check character. They also save the accepted pair to PrefsStore or clear it. Saved
 * data goes under the group "identityInfo" and also under a per-number history group that clearing
 * leaves in place. Two date helpers test whether a timestamp falls on a listed calendar day or on
 * a listed weekday.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.norrovia.idcheck.util.PrefsStore;
import cn.norrovia.idcheck.util.ResourceUtil;
import cn.norrovia.idcheck.ui.ToastUtil;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class IdentityCheckHelper {
    public static final String TAG = "IdentityCheckHelper";


    protected static IdentityCheck.IdentityInfo loadIdentity(Context context) {
        String identityNumber = PrefsStore.getInstance().getString(context,"identityInfo", "identityNumber", null);
        String name = PrefsStore.getInstance().getString(context,"identityInfo", "name", null);
        // If either value is missing, the result is an IdentityInfo with two empty strings rather
        // than null, so callers should test for emptiness.
        if( identityNumber==null || name==null ) {
            return new IdentityCheck.IdentityInfo("", "");
        }
        return new IdentityCheck.IdentityInfo(identityNumber, name);
    }

    protected static String getNameInput(Context context, View view) {
        return ((EditText) view.findViewById(ResourceUtil.getId(context, "ul_et_identity_name"))).getText().toString().trim();
    }

    protected static void exitApp() {
        // Ends the whole process at once with status 0, so nothing after this call runs.
        System.exit(0);
    }

    protected static void saveIdentity(Context context, IdentityCheck.IdentityInfo identityInfo) {
        PrefsStore.getInstance().putString(context,"identityInfo","name",identityInfo.getName());
        PrefsStore.getInstance().putString(context,"identityInfo","identityNumber",identityInfo.getIdentityNumber());
        // A second copy goes to a group named after the number, so each entered number stays on
        // record after clearIdentity, which removes only the "identityInfo" keys.
        PrefsStore.getInstance().putString(context,"history_identityInfo_" + identityInfo.getIdentityNumber(),"name",identityInfo.getName());
        PrefsStore.getInstance().putString(context,"history_identityInfo_" + identityInfo.getIdentityNumber(),"identityNumber",identityInfo.getIdentityNumber());
    }

    protected static boolean validateNameAndNumber(Activity activity, String name, String number) {
        String msg = null;
        // Both-empty is tested first so its combined message wins over the single-field messages.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
            msg = IdentityCheck.nameAndIdEmptyMsg;
        } else if (TextUtils.isEmpty(name)) {
            msg = IdentityCheck.nameEmptyMsg;
        } else if (TextUtils.isEmpty(number)) {
            msg = IdentityCheck.idNumberEmptyMsg;
        }
        if (msg != null) {
            ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    protected static boolean isValidIdNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Accepts 17 digits followed by X, or 18 digits; the length test below then rejects 17
        // digits with no X.
        if (!Pattern.matches("^[0-9]{17,18}X?$", number)) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        if (number.length() != 18) {
            return false;
        }
        String str17 = number.substring(0, number.length() - 1);
        for (char c : str17.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        String checkDigit = number.substring(number.length() - 1, number.length());
        // Characters 7 to 14 hold the birth date as yyyyMMdd, and a date later than now fails the
        // check.
        int year = Integer.parseInt(number.substring(6, 10));
        int month = Integer.parseInt(number.substring(10, 12));
        int day = Integer.parseInt(number.substring(12, 14));
        Calendar birthday = Calendar.getInstance();
        // Calendar 的月份从 0 开始
        birthday.set(year, month - 1, day);
        if (birthday.after(today)) {
            return false;
        }
        // The last character must equal the one computed from the first 17; for example, a
        // weighted sum of 24 gives 24 % 11 = 2, which selects 'X'.
        if (!checkDigit.equals(String.valueOf(computeCheckDigit(str17)))) {
            return false;
        }
        return true;
    }

    protected static boolean isSameDayInList(List<Calendar> dates, long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Days match by year and day of year, ignoring time of day, and an empty list returns
        // false.
        int thisYear = calendar.get(Calendar.YEAR);
        int thisDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        for (Calendar date : dates) {
            int year = date.get(Calendar.YEAR);
            int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
            if (thisYear == year && thisDayOfYear == dayOfYear) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据身份证号前17位按加权求和模11计算校验位
     */
    protected static char computeCheckDigit(String str17) {
        int[] Wi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        char[] Ai = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
        int sum = 0;
        for (int i = 0; i < str17.length(); i++) {
            // Each digit is multiplied by the weight at its position; a non-digit throws
            // NumberFormatException, and more than 17 characters would run past the end of Wi.
            sum += Integer.parseInt(String.valueOf(str17.charAt(i))) * Wi[i];
        }
        return Ai[sum % 11];
    }

    protected static String getNumberInput(Context context, View view) {
        // Upper-casing lets a typed lowercase x pass the regex in isValidIdNumber.
        return ((EditText) view.findViewById(ResourceUtil.getId(context, "ul_et_identity_number"))).getText().toString().toUpperCase().trim();
    }

    /**
     * 清除保存的实名信息
     */
    protected static void clearIdentity(Context context) {
        PrefsStore.getInstance().remove(context,"identityInfo","identityNumber");
        PrefsStore.getInstance().remove(context,"identityInfo","name");
    }

    /**
     * 判断时间戳对应的星期几是否在列表中
     * @param weekdays 星期列表（Calendar.DAY_OF_WEEK 的值）
     * @param timeMs 时间戳
     * @return 是否包含
     */
    protected static boolean isDayOfWeekIn(List<Integer> weekdays, long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // In Calendar.DAY_OF_WEEK, Sunday is 1 and Saturday is 7, so the list must use those
        // values.
        if (weekdays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
            return true;
        }
        return false;
    }
}
