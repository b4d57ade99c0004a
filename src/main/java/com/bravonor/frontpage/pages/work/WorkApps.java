/*
 * Builds the list of launchable activities from every profile that the launcher service reports,
 * leaving out this app's own package, and sorts it by label for picking. A pick is saved per
 * profile and slot in one preferences file under a "profile:slot" key. Its value is an entry key
 * built from the user's serial number and the flattened component name. launch turns such a key
 * back into an app by listing the apps again, and delete clears every slot of one profile.
 */
package com.bravonor.frontpage.pages.work;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class WorkApps {
@SuppressWarnings("unused")
static void seed(Context context,int profile){}
static List<Entry> available(Context context){
LauncherApps apps=context.getSystemService(LauncherApps.class);
UserManager users=context.getSystemService(UserManager.class);
List<Entry> result=new ArrayList<>();
for(UserHandle user:apps.getProfiles()){
// The try sits inside the loop, so a profile that throws is skipped and the other profiles are
// still listed.
try{
long serial=users.getSerialNumberForUser(user);
// A negative serial means the user manager does not know this user, so its apps could not get a
// stable key.
if(serial<0)continue;
for(LauncherActivityInfo info:apps.getActivityList(null,user)){
if(!info.getComponentName().getPackageName().equals(context.getPackageName()))result.add(new Entry(info,serial));
}
}catch(SecurityException|IllegalStateException ignored){}
}
// Labels are compared ignoring case, and ties are broken by key, so two "Mail" apps in different
// profiles always come out in the same order.
result.sort(Comparator.comparing((Entry app)->app.label,String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::key));
return result;
}
static String selected(Context context,int profile,int slot){
// Returns "" when no app was saved for this profile and slot.
return context.getSharedPreferences("work-work-selections",0).getString(profile+":"+slot,"");
}
static void save(Context context,int profile,int slot,String key){
// The profile must be positive, and the slot must be a valid model slot or the weather slot.
if(profile<=0||(!WorkModel.validSlot(slot)&&slot!=WorkOpenActivity.WEATHER))throw new IllegalArgumentException();
context.getSharedPreferences("work-work-selections",0).edit().putString(profile+":"+slot,key).apply();
}
static void delete(Context context,int profile){
SharedPreferences preferences=context.getSharedPreferences("work-work-selections",0);
SharedPreferences.Editor editor=preferences.edit();
// The match includes the colon, so deleting profile 1 removes "1:0" but leaves "11:0".
for(String key:preferences.getAll().keySet())if(key.startsWith(profile+":"))editor.remove(key);
editor.apply();
}
static void launch(Context context,String key){
Entry match=null;
// Goes through available, so a saved key whose profile is gone or whose app was removed ends in
// ActivityNotFoundException.
for(Entry app:available(context))if(app.key().equals(key)){match=app;break;}
if(match==null)throw new ActivityNotFoundException();
context.getSystemService(LauncherApps.class).startMainActivity(match.info.getComponentName(),match.user,null,null);
}
static final class Entry{
final LauncherActivityInfo info;
final UserHandle user;
final long serial;
final String label;
Entry(LauncherActivityInfo info,long serial){
this.info=info;
user=info.getUser();
this.serial=serial;
label=info.getLabel().toString();
}
String key(){return WorkModel.key(serial,info.getComponentName().flattenToString());}
/**
 * Apps in the current user get a suffix, so they can be told apart from a work-profile app with
 * the same label.
 */
String name(){return user.equals(android.os.Process.myUserHandle())?label+" — This profile":label;}
String display(Context context){return name()+"\n"+info.getComponentName().getPackageName();}
}
}
