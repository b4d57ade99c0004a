/*
 * Keeps validated artwork on disk in directories named by a 64-hex version, with a "version"
 * preference pointing at the current one. image reads one slot's PNG back after size and dimension
 * checks. commit decodes every image, re-encodes each one and syncs it into the version directory,
 * and only then moves the pointer. ensureTheme drops the pointer whenever the stored theme marker
 * differs, so image returns null until the next commit; older directories are pruned, keeping only
 * the new and the previous version.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class WorkArtStore {
private static File root(Context context){return new File(context.getFilesDir(),"work-work-widget-art");}
private static final String THEME_KEY = "bundled-theme";
private static final String THEME_VALUE = "distinct-tints-v1";
static void ensureTheme(Context context) {
SharedPreferences preferences = context.getSharedPreferences("work-work-art", 0);
if (!THEME_VALUE.equals(preferences.getString(THEME_KEY, ""))) {
preferences.edit()
        .remove("version")
        .putString(THEME_KEY, THEME_VALUE)
        .commit();
}
}
static synchronized Bitmap image(Context context,int slot){
ensureTheme(context);
// An empty or malformed pointer, such as after ensureTheme removed it, yields no image.
String version=context.getSharedPreferences("work-work-art",0).getString("version","");if(!version.matches("[0-9a-f]{64}"))return null;
try{
// A slot outside IDS throws, and the catch below turns that into null.
File file=new File(new File(root(context),version),WorkArtClient.IDS[slot]+".png");
// 262144 equals 256 * 1024, the same cap as WorkArtClient.IMAGE_LIMIT.
if(!file.isFile()||file.length()>262144L)return null;
// A bounds-only decode reads the width and height without allocating pixels.
BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.toString(),bounds);
if(bounds.outWidth<64||bounds.outWidth>512||bounds.outWidth!=bounds.outHeight)return null;
return BitmapFactory.decodeFile(file.toString());
}catch(Exception ignored){return null;}
}
static synchronized void commit(Context context,WorkArtClient.Snapshot snapshot)throws Exception{
ensureTheme(context);
File directory=root(context);
if(!directory.exists()&&!directory.mkdirs())throw new IOException("Cache unavailable");
String oldVersion=context.getSharedPreferences("work-work-art",0).getString("version","");
Bitmap[] bitmaps=new Bitmap[WorkArtClient.IDS.length];
boolean pointerMoved=false;
try{
for(int i=0;i<WorkArtClient.IDS.length;i++){
// Every image is decoded before anything is written, so one bad image leaves the disk and the
// pointer untouched.
BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(snapshot.images[i],0,snapshot.images[i].length,bounds);
if(bounds.outWidth<64||bounds.outWidth>512||bounds.outWidth!=bounds.outHeight||!"image/png".equals(bounds.outMimeType))throw new IOException("PNG decode refused");
bitmaps[i]=BitmapFactory.decodeByteArray(snapshot.images[i],0,snapshot.images[i].length);
if(bitmaps[i]==null)throw new IOException("PNG decode failed");
}
// When the version is already current, nothing is rewritten; only the success status is updated.
if(!snapshot.version.equals(oldVersion)){
File target=new File(directory,snapshot.version);
if(!target.exists()&&!target.mkdir())throw new IOException("Cache unavailable");
// Re-encode the decoded bitmaps so only locally produced PNGs are stored.
for(int i=0;i<WorkArtClient.IDS.length;i++){
ByteArrayOutputStream encoded=new ByteArrayOutputStream();
bitmaps[i].compress(Bitmap.CompressFormat.PNG,100,encoded);
if(encoded.size()>262144)throw new IOException("Encoded PNG too large");
try(FileOutputStream output=new FileOutputStream(new File(target,WorkArtClient.IDS[i]+".png"))){
// The sync happens before the pointer moves, so the pointer never names files that have not
// reached the disk.
output.write(encoded.toByteArray());output.getFD().sync();
}
}
if(Thread.currentThread().isInterrupted())throw new InterruptedException();
// commit runs synchronously and returns false on failure, which aborts the run before pointerMoved
// is set.
if(!context.getSharedPreferences("work-work-art",0).edit().putString("version",snapshot.version).commit())throw new IOException("Cache pointer failed");
pointerMoved=true;
}
context.getSharedPreferences("work-work-art",0).edit().putLong("success",System.currentTimeMillis()).putString("status","Artwork checked successfully").apply();
// Remove cached versions other than the new and the previous one.
File[] entries=directory.listFiles();
// Only 64-hex directory names are pruned, and each is emptied one level deep before the directory
// itself is deleted.
if(entries!=null)for(File entry:entries)if(entry.getName().matches("[0-9a-f]{64}")&&!entry.getName().equals(snapshot.version)&&!entry.getName().equals(oldVersion)){for(File child:java.util.Objects.requireNonNullElse(entry.listFiles(),new File[0]))child.delete();entry.delete();}
}finally{
for(Bitmap bitmap:bitmaps)if(bitmap!=null)bitmap.recycle();
// After a failure, a partly written new directory is removed; the previous version and its pointer
// stay in place.
if(!pointerMoved&&!snapshot.version.equals(oldVersion)){File target=new File(directory,snapshot.version);File[] children=target.listFiles();if(children!=null)for(File child:children)child.delete();target.delete();}
}
}
}
