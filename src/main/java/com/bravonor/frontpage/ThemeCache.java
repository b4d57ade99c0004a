/*
 * Keeps a disk cache of theme manifests and PNG assets under dir, so themes can be rebuilt without
 * the network. Assets are stored once under assets/, named by their SHA-256 and rechecked against
 * that hash on every read. Each theme's three manifests live as <theme>/<feed>.json; a new one
 * waits as .json.new until every asset it lists is present, then manifest() swaps it in and
 * prune() deletes assets no manifest refers to. The public methods synchronize on the class and
 * return null or false, or skip the write, while dir is unset.
 */
package com.bravonor.frontpage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThemeCache{volatile static File dir;
 private ThemeCache(){}
 static File assets(){return new File(dir,"assets");}
 /**
  * Example: theme "fall", path "home/manifest.json" and suffix ".new" map to
  * dir/fall/home.json.new; the path must contain a slash.
  */
 static File manifestFile(String theme,String path,String suffix){return new File(new File(dir,theme),path.substring(0,path.indexOf('/'))+".json"+suffix);}
 /**
  * Gate for cached reads and writes: theme is 1 to 80 lowercase letters, digits or hyphens, and
  * path is one of the three manifests or a 64-hex asset name.
  */
 static boolean ok(String theme,String path){return dir!=null&&theme!=null&&theme.matches("[a-z0-9-]{1,80}")&&path.matches("(front|home|work)/manifest\\.json|assets/[0-9a-f]{64}\\.png");}

 /**
  * Thrown by ThemeClient.network when the store answers 404 for a manifest.
  */
 public static final class Gone extends IOException{public Gone(){super("Theme is gone from the store");}}

 // null means no verified copy is on this device.
 public static synchronized byte[]asset(String path,int limit){if(dir==null||!path.matches("assets/[0-9a-f]{64}\\.png"))return null;File file=new File(dir,path);try{if(!file.isFile()||file.length()>limit)return null;byte[]bytes=java.nio.file.Files.readAllBytes(file.toPath());return hex(bytes).equals(path.substring(7,71))?bytes:null;}catch(Exception e){return null;}}

 // The pending copy is adopted only once all its assets are present.
 public static synchronized byte[]manifest(String theme,String path,int limit){if(!ok(theme,path)||!path.endsWith(".json"))return null;File cache=manifestFile(theme,path,"");File pending=manifestFile(theme,path,".new");try{if(pending.isFile()&&complete(java.nio.file.Files.readAllBytes(pending.toPath()))){if(cache.exists()&&!cache.delete())return null;if(!pending.renameTo(cache))return null;prune();}if(cache.isFile()&&cache.length()<=limit){byte[]bytes=java.nio.file.Files.readAllBytes(cache.toPath());return complete(bytes)?bytes:null;}return null;}catch(Exception e){return null;}}

 // Assets are stored only when their hash matches their name; manifests are
 // written as a pending copy that manifest() adopts once it is complete.
 public static synchronized void keep(String theme,String path,byte[]bytes){if(!ok(theme,path)||bytes==null)return;try{final File target;if(path.endsWith(".json")){new JSONObject(new String(bytes,java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("items");target=manifestFile(theme,path,".new");}else{if(!hex(bytes).equals(path.substring(7,71)))return;target=new File(dir,path);if(target.isFile())return;}File parent=target.getParentFile();if(!parent.isDirectory()&&!parent.mkdirs())return;File temp=new File(parent,target.getName()+".tmp");try(FileOutputStream out=new FileOutputStream(temp)){out.write(bytes);out.getFD().sync();}if(target.exists())target.delete();if(!temp.renameTo(target))temp.delete();
  // A new asset can complete another preset's pending manifest.
  if(path.startsWith("assets/"))for(File live:presets())for(String name:new String[]{"front","home","work"})manifest(live.getName(),name+"/manifest.json",Integer.MAX_VALUE);
 }catch(Exception ignored){}}

 /**
  * Looking up each manifest can adopt a pending copy and prune assets, so this check may change
  * the cache.
  */
 public static synchronized boolean complete(String theme){if(dir==null||theme==null)return false;for(String name:new String[]{"front","home","work"})if(manifest(theme,name+"/manifest.json",Integer.MAX_VALUE)==null)return false;return true;}

 /**
  * Every subdirectory except assets counts as a preset; an unset or unlistable dir gives an empty
  * array.
  */
 static File[]presets(){File[]files=dir==null?null:dir.listFiles(v->v.isDirectory()&&!v.getName().equals("assets"));return files==null?new File[0]:files;}

 /**
  * Collects the sha256 of each item except the one with id "colony"; a manifest without items, or
  * an item lacking sha256, throws.
  */
 static Set<String>names(byte[]bytes)throws Exception{Set<String>r=new HashSet<>();JSONArray a=new JSONObject(new String(bytes,java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("items");for(int i=0;i<a.length();i++)if(!"colony".equals(a.getJSONObject(i).optString("id")))r.add(a.getJSONObject(i).getString("sha256"));return r;}

 /**
  * Unparsable bytes count as incomplete; a manifest whose items list no hashes counts as complete.
  */
 static boolean complete(byte[]bytes){try{for(String s:names(bytes))if(!new File(assets(),s+".png").isFile())return false;return true;}catch(Exception e){return false;}}

 // Assets are shared across presets, so only assets outside the union of
 // what every retained manifest needs are deleted.
 static void prune(){Set<String>keep=new HashSet<>();File[]presets=presets();if(presets!=null)for(File live:presets){File[]files=live.listFiles();if(files!=null)for(File f:files)if(f.getName().matches("(front|home|work)\\.json(\\.new)?"))try{keep.addAll(names(java.nio.file.Files.readAllBytes(f.toPath())));}catch(Exception ignored){}}File[]files=assets().listFiles();if(files!=null)for(File f:files)if(f.getName().matches("[0-9a-f]{64}\\.png")&&!keep.contains(f.getName().substring(0,64)))f.delete();}

 /**
  * Lowercase hex of the SHA-256 digest, always 64 characters; %02x prints a negative byte such as
  * -1 as ff.
  */
 static String hex(byte[]bytes)throws Exception{StringBuilder r=new StringBuilder();for(byte b:MessageDigest.getInstance("SHA-256").digest(bytes))r.append(String.format(Locale.ROOT,"%02x",b));return r.toString();}
}
