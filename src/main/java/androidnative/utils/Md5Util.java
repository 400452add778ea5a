/*
 * Computes MD5 hex digests and request signatures. buildSign appends the stored access key to the
 * signed text and hashes the result, and createSignedBody wraps the signature of an empty text
 * into a JSON request body.
 */
package androidnative.utils;

import androidnative.App;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * MD5 与请求签名。
 * <p>
 * 签名规则：sign = md5(签名文本 + access key)，32 位小写十六进制；access key 是登录时保存在
 * {@link UserSession#getAccessKey} 中的密钥。签名文本就是请求体的 JSON 文本去掉其中的 "sign" 成员
 * （包括它前后的一个逗号）后的原样文本，例如请求体 {"order_sn":"1","sign":"..."} 的签名文本是
 * {"order_sn":"1"}；只有 sign 一个成员的请求体，签名文本为空字符串 ""。服务端按同样规则用该
 * access-token 对应的 access key 校验。
 */
public class Md5Util {

    /**
     * 字符串（UTF-8）的 MD5，32 位小写十六进制
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps the signed byte to 0–255, so %02x always gives two
                // digits; byte -1 gives "ff", not "ffffffff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 用当前用户的 access key 给签名文本签名
     */
    public static String buildSign(String signedText) {
        // When no key has been saved, UserSession returns "", so the signature is the MD5 of the
        // text alone.
        return md5(signedText + UserSession.getAccessKey(App.getInstance()));
    }

    /**
     * 只带签名的请求体：{"sign":"<buildSign("")>"}
     */
    public static RequestBody createSignedBody() {
        // Built by string concatenation, which works because the hex signature contains no
        // character that needs JSON escaping.
        return RequestBody.create(MediaType.parse("application/json"), "{\"sign\":\"" + buildSign("") + "\"}");
    }
}
