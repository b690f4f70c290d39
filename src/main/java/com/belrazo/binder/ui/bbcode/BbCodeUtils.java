/*
 * Builds regex rewrite tables for BBCode text and normalizes list blocks. getUrlRules maps each
 * pattern to a replacement that rewrites image sizes, links wrapped around images or other tags,
 * bare url tags and button-typed urls into other tag forms. getStripRules maps each formatting
 * tag, in lower and upper case, to its inner text so the markup can be removed. normalizeLists
 * rewrites each [list] block so its items sit in [li] tags. Both maps are built fresh on every
 * call.
 */
package com.belrazo.binder.ui.bbcode;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BbCodeUtils {
    public static Map<String, String> getUrlRules() {
        // LinkedHashMap keeps insertion order, so a caller that iterates the map sees the
        // link-around-image rule before the generic url rules.
        Map<String, String> bbMap = new LinkedHashMap<>();

        // Standard Tags
        bbMap.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "[list]$1[/list]");
        // For example, [img=100x50]a.png[/img] becomes [img width=100 height=50]a.png[/img].
        bbMap.put("\\[img=(.+?)x(.+?)\\](.+?)\\[/img\\]", "[img width=$1 height=$2]$3[/img]");
        // Group 2 takes everything after "[img", so [url=L][img]p[/img][/url] becomes [img
        // link=L]p[/img].
        bbMap.put("\\[url=(.+?)\\]\\[img(.+?)\\[/img\\]\\[/url\\]", "[img link=$1$2[/img]");
        // Moves the inner tag pair outside the link: [url=L][b]t[/b][/url] becomes
        // [b][url=L]t[/url][/b].
        bbMap.put("\\[url=(.+?)\\]\\[(.+?)\\](.+?)\\[(.+?)\\]\\[/url\\]", "[$2][url=$1]$3[/url][$4]");
        bbMap.put("\\[url\\]\\[(.+?)\\](.+?)\\[(.+?)\\]\\[/url\\]", "[$1][url=$2]$2[/url][$3]");
        // A bare link uses its own text as the target: [url]x[/url] becomes [url=x]x[/url].
        bbMap.put("\\[url\\](.+?)\\[/url\\]", "[url=$1]$1[/url]");
        //mxButton
        bbMap.put("\\[url type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$1[/button]");
        // [url=L type="button"]Go[/url] becomes [button=L]Go[/button].
        bbMap.put("\\[url=(.+?) type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$2[/button]");

        return bbMap;
    }

    public static Map<String, String> getStripRules() {
        // HashMap gives no defined iteration order, unlike the url rules above.
        Map<String, String> bbMap = new HashMap<>();

        // Standard Tags 小写
        bbMap.put("\\[b\\]([\\S\\s]+?)\\[/b\\]", "$1");
        bbMap.put("\\[i\\]([\\S\\s]+?)\\[/i\\]", "$1");
        bbMap.put("\\[u\\]([\\S\\s]+?)\\[/u\\]", "$1");
        bbMap.put("\\[s\\]([\\S\\s]+?)\\[/s\\]", "$1");
        bbMap.put("\\[size=(.+?)\\]([\\S\\s]+?)\\[/size\\]", "$2");
        bbMap.put("\\[center\\]([\\S\\s]+?)\\[/center\\]", "$1");
        bbMap.put("\\[left\\]([\\S\\s]+?)\\[/left\\]", "$1");
        bbMap.put("\\[right\\]([\\S\\s]+?)\\[/right\\]", "$1");
        bbMap.put("\\[img\\]([\\S\\s]+?)\\[/img\\]", "$1");
        // Tags with attributes, such as [img width=1]p[/img], keep only the content p.
        bbMap.put("\\[img(.+?)\\]([\\S\\s]+?)\\[/img\\]", "$2");
        bbMap.put("\\[color=(.+?)\\]([\\S\\s]+?)\\[/color\\]", "$2");
        bbMap.put("\\[quote\\]([\\S\\s]+?)\\[/quote\\]", "$1");
        bbMap.put("\\[quote=(.+?)\\]([\\S\\s]+?)\\[/quote\\]", "$2");
        // This pattern also covers [url=...], so it overlaps the next rule; both keep only the
        // linked text.
        bbMap.put("\\[url(.+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        bbMap.put("\\[url=(.+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        bbMap.put("\\[list\\]([\\S\\s]+?)\\[/list\\]", "$1");
        bbMap.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "$1");
        bbMap.put("\\[ol\\]([\\S\\s]+?)\\[/ol\\]", "$1");
        bbMap.put("\\[li\\]([\\S\\s]+?)\\[/li\\]", "$1");
        bbMap.put("\\[code\\]([\\S\\s]+?)\\[/code\\]", "$1");
        bbMap.put("\\[table\\]([\\S\\s]+?)\\[/table\\]", "$1");
        bbMap.put("\\[tr\\]([\\S\\s]+?)\\[/tr\\]", "$1");
        bbMap.put("\\[td\\]([\\S\\s]+?)\\[/td\\]", "$1");
        bbMap.put("\\[th\\]([\\S\\s]+?)\\[/th\\]", "$1");
        bbMap.put("\\[youtube\\]([\\S\\s]+?)\\[/youtube\\]", "$1");
        bbMap.put("\\[mxButton=(.+?)\\]([\\S\\s]+?)\\[/mxButton\\]", "$2");

        // Standard Tags 大写
        bbMap.put("\\[B\\]([\\S\\s]+?)\\[/B\\]", "$1");
        bbMap.put("\\[I\\]([\\S\\s]+?)\\[/I\\]", "$1");
        bbMap.put("\\[U\\]([\\S\\s]+?)\\[/U\\]", "$1");
        bbMap.put("\\[S\\]([\\S\\s]+?)\\[/S\\]", "$1");
        bbMap.put("\\[SIZE=(.+?)\\]([\\S\\s]+?)\\[/SIZE\\]", "$2");
        bbMap.put("\\[CENTER\\]([\\S\\s]+?)\\[/CENTER\\]", "$1");
        bbMap.put("\\[LEFT\\]([\\S\\s]+?)\\[/LEFT\\]", "$1");
        bbMap.put("\\[RIGHT\\]([\\S\\s]+?)\\[/RIGHT\\]", "$1");
        bbMap.put("\\[IMG\\]([\\S\\s]+?)\\[/IMG\\]", "$1");
        bbMap.put("\\[IMG(.+?)\\]([\\S\\s]+?)\\[/IMG\\]", "$2");
        bbMap.put("\\[COLOR=(.+?)\\]([\\S\\s]+?)\\[/COLOR\\]", "$2");
        bbMap.put("\\[QUOTE\\]([\\S\\s]+?)\\[/QUOTE\\]", "$1");
        bbMap.put("\\[QUOTE=(.+?)\\]([\\S\\s]+?)\\[/QUOTE\\]", "$2");
        bbMap.put("\\[URL(.+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        bbMap.put("\\[URL=(.+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        bbMap.put("\\[LIST\\]([\\S\\s]+?)\\[/LIST\\]", "$1");
        bbMap.put("\\[UL\\]([\\S\\s]+?)\\[/UL\\]", "$1");
        bbMap.put("\\[OL\\]([\\S\\s]+?)\\[/OL\\]", "$1");
        bbMap.put("\\[LI\\]([\\S\\s]+?)\\[/LI\\]", "$1");
        bbMap.put("\\[CODE\\]([\\S\\s]+?)\\[/CODE\\]", "$1");
        bbMap.put("\\[TABLE\\]([\\S\\s]+?)\\[/TABLE\\]", "$1");
        bbMap.put("\\[TR\\]([\\S\\s]+?)\\[/TR\\]", "$1");
        bbMap.put("\\[TD\\]([\\S\\s]+?)\\[/TD\\]", "$1");
        bbMap.put("\\[TH\\]([\\S\\s]+?)\\[/TH\\]", "$1");
        bbMap.put("\\[YOUTUBE\\]([\\S\\s]+?)\\[/YOUTUBE\\]", "$1");
        bbMap.put("\\[MXBUTTON=(.+?)\\]([\\S\\s]+?)\\[/MXBUTTON\\]", "$2");
        // 处理iframe标签
        bbMap.put("\\[iframe\\]([\\S\\s]+?)\\[/iframe\\]", "$1");
        bbMap.put("\\[iframe(.+?)\\]([\\S\\s]+?)\\[/iframe\\]", "$2");

        return bbMap;
    }

    public static String normalizeLists(String html) {
        String listTagStart = "[list]";
        String listTagEnd = "[/list]";
        String asteriskTag1 = "[*]";
        int pos = 0;
        // Each pass handles the first [list] at or after pos.
        while (html.indexOf(listTagStart, pos) != -1) {
            int sPos = html.indexOf(listTagStart, pos);
            // Stops at a [list] that has no matching [/list] after it.
            if (html.indexOf(listTagEnd, sPos) == -1) {
                break;
            }
            // ePos points just past the closing [/list], so the block includes both tags.
            int ePos = html.indexOf(listTagEnd, sPos) + listTagEnd.length();
            // Moves the next search past this block.
            pos = ePos;
            String converted = html.substring(sPos, ePos);
            String segment = html.substring(sPos, ePos);
            converted = converted.replace(listTagStart, "").replace(listTagEnd, "");
            // A newline followed by "*" becomes a [*] item marker, so "\n*a\n*b" turns into
            // "[*]a[*]b".
            converted = converted.replaceAll("\n\\*", asteriskTag1);
            if (converted.contains(asteriskTag1)) {
                // split with the * tag
                String[] items = converted.split("\\[\\*\\]");
                converted = "";
                for (String item : items) {
                    // Drops the empty piece before the first marker and pieces that are only a
                    // newline, giving [li]a[/li][li]b[/li].
                    if (!TextUtils.isEmpty(item) && !TextUtils.equals("\n", item)) {
                        item = "[li]" + item + "[/li]";
                        converted += item;
                    }
                }
            }

            converted = listTagStart + converted + listTagEnd;
            // Removes a newline left at the end of an item.
            converted = converted.replaceAll("\n\\[/li\\]", "[/li]");
            // A block with no items becomes one item: [list]x[/list] turns into
            // [list][li]x[/li][/list]. Because .+? does not cross newlines, content spanning lines
            // is left unwrapped.
            if (!converted.contains("[li]")) {
                converted = converted.replaceAll("\\[list\\](.+?)\\[/list\\]", "[list][li]$1[/li][/list]");
            }
            // Splices the result in place of the first occurrence of the original block text.
            String before = html.substring(0, html.indexOf(segment));
            String after = html.substring(html.indexOf(segment) + segment.length(), html.length());
            html = before + converted + after;
        }
        return html;
    }
}
