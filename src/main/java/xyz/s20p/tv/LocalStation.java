/*
 * Finds the first of six fixed call signs, in array order, that appears in a name as a whole token
 * bounded by non-letters or the string ends: "KPRC2" gives KPRC, while "XKPRC" and null give an
 * empty string.
 */
package xyz.s20p.tv;

import java.util.Locale;

final class LocalStation {
    static final String[] CALLS = {"KPRC","KHOU","KTRK","KTXH","KRIV","KIAH"};
    static boolean letter(char c){return c>='A'&&c<='Z';}
    static String match(String name){if(name==null)return "";String upper=name.toUpperCase(Locale.US);for(String call:CALLS)for(int from=0;from<upper.length();){int at=upper.indexOf(call,from);if(at<0)break;int end=at+call.length();boolean left=at==0||!letter(upper.charAt(at-1));boolean right=end==upper.length()||!letter(upper.charAt(end));if(left&&right)return call;from=at+1;}return "";}
}
