/*
 * Holds process-wide state: a SharedPreferences instance, the application context, the chosen app
 * language and a persisted random client id. The Android framework calls attachBaseContext before
 * onCreate, so prefs is opened first. onCreate then initializes the chat and avatar stores and
 * registers the ODM key receiver. Last, it compares the per-app locale with the stored language
 * and reapplies the stored one if they differ. Language tags pass through normalizeLangTag, so
 * "id" and "in" count as the same language everywhere they are read or compared.
 */
package com.quabeto.walkietalkie

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.quabeto.walkietalkie.chat.ChatStore
import com.quabeto.walkietalkie.data.AvatarStore
import com.quabeto.walkietalkie.service.OdmPttReceiver
import java.security.SecureRandom

/**
 * 进程内共享：单例 prefs + 应用上下文 + client_id 管理。
 *
 * prefs 在 `Application.attachBaseContext` 中最早初始化，早于 onCreate。
 */
class PttApp : Application() {
    override fun attachBaseContext(base: Context) {
        // Assigned before anything else so companion functions that read prefs work from here on,
        // including inside onCreate and the stores it initializes.
        prefs = base.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        // 初始化聊天存储
        ChatStore.init(this)
        // 初始化联系人头像存储
        AvatarStore.init(this)
        // ODM 按键接收者：已配置时注册，未配置时内部跳过。
        OdmPttReceiver.registerIfConfigured(this)
        // 语言纠偏：当前 app locale 与 prefs 不一致时重新应用。
        val saved = currentLang()
        val top = AppCompatDelegate.getApplicationLocales()
        // An empty locale list means follow the system (LANG_AUTO). The language subtag of the
        // first locale is compared, normalized so "id" matches a stored "in"; zh-TW keeps its region.
        val topTag = if (top.isEmpty) LANG_AUTO
            else top[0]?.let { if (it.language == "zh" && it.country == "TW") LANG_ZH_TW else normalizeLangTag(it.language) }.orEmpty()
        // Example: stored "in" with a locale list starting with id-ID gives topTag "in", so
        // nothing changes. Stored "" with a non-empty list reapplies the empty list, returning the
        // app to the system language. A region other than zh-TW is dropped, so pt-BR compares as
        // "pt".
        if (saved != topTag) applyAppLocale()
    }

    companion object {
        private const val PREFS_NAME = "ptt_prefs"
        private const val HEX = "0123456789abcdef"
        /**
         * Reading this before attachBaseContext has run throws
         * UninitializedPropertyAccessException, because it is lateinit.
         */
        lateinit var prefs: SharedPreferences
            private set
        lateinit var appContext: Context
            private set

        // SharedPreferences 键名常量
        const val KEY_IN_CHANNEL_SESSION = "in_channel_session"
        // 曾成功入过频道。
        const val KEY_EVER_JOINED = "ever_joined"
        // ODM 物理键绑定：prefs 存键码。
        const val KEY_ODM_PTT_KEYCODE = "odm_ptt_keycode"
        // ODM 按键绑定：prefs 存按键 action 标识。
        const val KEY_ODM_PTT_ACTION = "odm_ptt_action"

        // 语言设置：空串=跟随系统。
        const val LANG_AUTO = ""
        const val LANG_EN = "en"
        const val LANG_ES = "es"
        const val LANG_AR = "ar"   // RTL
        const val LANG_FR = "fr"
        const val LANG_HI = "hi"
        const val LANG_BN = "bn"
        const val LANG_PT = "pt"
        const val LANG_IN = "in"   // Indonesian：用老式 "in"（非 "id"）
        const val LANG_UR = "ur"   // RTL
        const val LANG_RU = "ru"
        const val LANG_DE = "de"
        const val LANG_JA = "ja"
        const val LANG_KO = "ko"
        const val LANG_VI = "vi"
        const val LANG_TR = "tr"
        const val LANG_IT = "it"
        const val LANG_TH = "th"
        const val LANG_ZH = "zh"
        const val LANG_ZH_TW = "zh-TW"

        // 语言选项：(tag, 母语原生文字名)。null = 跟随系统。
        // `rtl` 标记从右到左书写的语言（ar/ur）。
        data class LangOption(val tag: String, val nativeName: String?, val rtl: Boolean = false)
        /**
         * Order here is display order; the first entry, with tag LANG_AUTO and a null name, stands
         * for following the system.
         */
        val LANG_OPTIONS = listOf(
            LangOption(LANG_AUTO, null),
            LangOption(LANG_EN, "English"),
            LangOption(LANG_ES, "Español"),
            LangOption(LANG_AR, "العربية", rtl = true),
            LangOption(LANG_FR, "Français"),
            LangOption(LANG_HI, "हिन्दी"),
            LangOption(LANG_BN, "বাংলা"),
            LangOption(LANG_PT, "Português"),
            LangOption(LANG_IN, "Bahasa Indonesia"),
            LangOption(LANG_UR, "اردو", rtl = true),
            LangOption(LANG_RU, "Русский"),
            LangOption(LANG_DE, "Deutsch"),
            LangOption(LANG_JA, "日本語"),
            LangOption(LANG_KO, "한국어"),
            LangOption(LANG_VI, "Tiếng Việt"),
            LangOption(LANG_TR, "Türkçe"),
            LangOption(LANG_IT, "Italiano"),
            LangOption(LANG_TH, "ไทย"),
            LangOption(LANG_ZH, "简体中文"),
            LangOption(LANG_ZH_TW, "繁體中文"),
        )

        // "id" 与 "in" 是同一印尼语，统一规范化为老式 "in"。
        fun normalizeLangTag(tag: String): String = if (tag == "id") LANG_IN else tag

        /**
         * A missing or null "lang" value yields LANG_AUTO; a stored "id" is returned as "in".
         */
        fun currentLang(): String = normalizeLangTag(
            prefs.getString("lang", LANG_AUTO) ?: LANG_AUTO
        )

        /** 把 lang 写入 prefs。 */
        fun saveLang(lang: String) {
            // apply writes to disk asynchronously but the in-memory value is visible at once; the
            // UI language changes only when applyAppLocale is called afterwards.
            prefs.edit().putString("lang", lang).apply()
        }

        /**
         * 把当前 prefs.lang 应用到系统 per-app locales；空串 = 跟随系统。
         */
        fun applyAppLocale() {
            val lang = currentLang()
            // An empty list clears the per-app override; "zh-TW" parses to Chinese with region TW.
            AppCompatDelegate.setApplicationLocales(
                if (lang == LANG_AUTO) LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(lang),
            )
        }

        /**
         * client_id：设备标识，首次调用时用 [newClientId] 生成并存入 prefs。
         */
        fun clientId(): String {
            val cached = prefs.getString("client_id", null)
            if (cached != null) return cached
            // On first use the id is generated, saved asynchronously with apply, and returned;
            // later calls read it from prefs.
            return newClientId().also {
                prefs.edit().putString("client_id", it).apply()
            }
        }

        /** 清掉已存 id，下次 [clientId] 重新生成。 */
        fun resetClientId() {
            // The next clientId call returns a newly generated value.
            prefs.edit().remove("client_id").apply()
        }

        /** SecureRandom 生成 32 hex 字符 id。 */
        fun newClientId(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            val sb = StringBuilder(32)
            for (b in bytes) {
                // High nibble first. toInt sign-extends, and the "and 0xF" mask keeps one nibble:
                // byte -1 becomes -1, shr 4 stays -1, masked to 15, giving "ff".
                sb.append(HEX[(b.toInt() shr 4) and 0xF]).append(HEX[b.toInt() and 0xF])
            }
            return sb.toString()
        }
    }
}
