/*
 * Builds the phone-only theme section of a settings column: a button per preset, then one per
 * custom theme, then widget-refresh and wallpaper buttons and a status line. Choosing any theme
 * stores it through ThemeSelection and immediately calls refreshAll. The wallpaper button and
 * status line read the saved theme's version and name from the "complete-theme" preferences.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

final class ThemeActions {
 static void refreshAll(Context c){UnifiedPages.refresh(c);} static void add(Activity a, LinearLayout col){
  TextView t=new TextView(a);t.setText("Theme for this phone only");col.addView(t);
  // Labels are looked up by preset position, so this array must keep the order of
  // ThemeSelection.PRESETS and be at least as long.
  String[] labels={"Glass","Halloween Observatory 3D","Clear Glass on Black","Woodland Glass","Approved Glass","Christmas","Fall","Spring","Tropical","Easter","Green Bay Packers (Private)","Milwaukee Brewers (Private)"};
  // The theme found by the Glass migration comes first, with Glass itself ahead of it.
  java.util.List<Integer> order=new java.util.ArrayList<>();
  String glassKey=GlassMigration.previous(a);
  // Example: with glassKey matching preset 3, these loops give [3,0,1,2,4,…]; the next line moves
  // 0 to the front, giving [0,3,1,2,4,…]. A null or unmatched key leaves plain index order.
  for(int i=0;i<ThemeSelection.PRESETS.length;i++)if(ThemeSelection.PRESETS[i].equals(glassKey))order.add(i);
  for(int i=0;i<ThemeSelection.PRESETS.length;i++)if(!order.contains(i))order.add(i);
  if(glassKey!=null&&!order.isEmpty()&&order.get(0)!=0){order.remove(Integer.valueOf(0));order.add(0,0);}
  // Bundled presets whose sphere pack is empty get no button. The toast wording depends on whether
  // the chosen theme is inside the app or must be downloaded.
  for(int i:order){String key=ThemeSelection.PRESETS[i];if(java.util.Arrays.asList(ThemeSpheres.BUNDLED).contains(key)&&ThemeSpheres.pack(a,key).isEmpty())continue;Button b=new Button(a);b.setText(labels[i]+(key.equals(ThemeSelection.get(a))?" (selected)":""));col.addView(b);b.setOnClickListener(v->{ThemeSelection.set(a,key);refreshAll(a);Toast.makeText(a,BundledThemes.local(key)?"Phone theme selected; it is inside the app and applies now.":"Phone theme selected; Front, Home and Work download it now. Other devices keep their own theme.",Toast.LENGTH_LONG).show();});}
  // Custom themes follow all presets; only their buttons carry a "custom:" tag holding the key.
  for(java.util.Map.Entry<String,String>c:CustomThemes.list().entrySet()){String key=c.getKey();Button b=new Button(a);b.setText(c.getValue()+" (on this phone)"+(key.equals(ThemeSelection.get(a))?" (selected)":""));b.setTag("custom:"+key);col.addView(b);b.setOnClickListener(v->{ThemeSelection.set(a,key);refreshAll(a);Toast.makeText(a,"Theme selected; it is on this phone and applies now.",Toast.LENGTH_LONG).show();});}
  TextView add=new TextView(a);add.setText("Add a theme: share its theme package (.zip) to Sample Launcher from any app, then tap Install. It stays on this phone.");col.addView(add);
  Button now=new Button(a);now.setText("Refresh theme on all three widgets");col.addView(now);
  now.setOnClickListener(v->{refreshAll(a);Toast.makeText(a,"Theme refresh queued for Front, Home and Work. Android may delay jobs.",Toast.LENGTH_LONG).show();});
  Button paper=new Button(a);paper.setText("Set current theme wallpaper");col.addView(paper);
  paper.setOnClickListener(v->{
   // Exact version selects the directory; missing means no PNG exists yet.
   File image=new File(new File(ThemeStore.root(a),a.getSharedPreferences("complete-theme",Activity.MODE_PRIVATE).getString("version","missing")),"wallpaper.png");
   if(!image.isFile()){Toast.makeText(a,"Refresh the theme first, then try again.",Toast.LENGTH_LONG).show();return;}
   // The image is handed over as a content URI under this package's ".theme-wallpaper" authority
   // with a read grant, not as a file path.
   android.net.Uri uri=android.net.Uri.parse("content://"+a.getPackageName()+".theme-wallpaper/wallpaper.png");
   try{
    // If the platform cannot build or start the crop-and-set intent, the generic attach-data
    // chooser is tried; if that fails too, only a toast is shown.
    Intent crop=WallpaperManager.getInstance(a).getCropAndSetWallpaperIntent(uri);
    crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    a.startActivity(crop);
   }catch(RuntimeException e){
    try{
     Intent attach=new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri,"image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
     a.startActivity(Intent.createChooser(attach,"Set theme wallpaper"));
    }catch(RuntimeException ignored){
     Toast.makeText(a,"No wallpaper chooser is installed on this device.",Toast.LENGTH_LONG).show();
    }
   }
  });
  TextView status=new TextView(a);status.setText("Current saved theme: "+a.getSharedPreferences("complete-theme",Activity.MODE_PRIVATE).getString("name","not downloaded yet")+". Widget backgrounds update with the theme. Your phone wallpaper changes only when you confirm it in Android.");col.addView(status);
 }
}
