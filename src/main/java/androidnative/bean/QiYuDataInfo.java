/*
 * Holds a user's contact and company strings, which callers set one by one, and turns them into a
 * JSON array string through getYSFUserData, with each entry built by buildField. The id field is
 * stored and read back but never enters that array. The email field is never serialized either; a
 * blank, hidden email entry goes out in its place.
 */
package androidnative.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 七鱼数据信息封装
 *
 */
public class QiYuDataInfo {


    private String id;
    private String name;
    private String mobile;
    private String email;
    private String company;
    private String companyName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getYSFUserData() {
        JSONArray array = new JSONArray();
        try {
            // Entries sit at fixed positions 0 to 4; only company and companyname carry their own
            // display index (0 and 1) and a label, while the others pass -1 so no index key is
            // written.
            array.put(0,buildField("real_name", name, false, -1, null, null));
            array.put(1,buildField("mobile_phone", mobile, false, -1, null, null));
            array.put(2,buildField("email", "", true, -1, null, null));
            array.put(3,buildField("company", company, false, 0, "代理商名称", null));
            array.put(4,buildField("companyname", companyName, false, 1, "公司名称", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Adds only keys that carry information: a null key, value, label or href, a false hidden flag
     * and a negative index are all left out. Example: buildField("email", "", true, -1, null,
     * null) yields {"key":"email","value":"","hidden":true}.
     */
    private JSONObject buildField(String key, Object value, boolean hidden, int index, String label, String href) {
        JSONObject field = new JSONObject();
        try {
            if (key != null) {
                field.put("key", key);
            }
            if (value != null) {
                field.put("value", value);
            }
            if (hidden) {
                field.put("hidden", hidden);
            }
            if (index >= 0) {
                field.put("index", index);
            }
            if (label != null) {
                field.put("label", label);
            }
            if (href != null) {
                field.put("href", href);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return field;
    }
}
