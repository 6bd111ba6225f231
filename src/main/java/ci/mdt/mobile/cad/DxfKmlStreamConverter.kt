/*
 * Converts a DXF drawing into a KML file in one streaming pass, without loading the whole drawing
 * into memory. The reader takes group-code/value line pairs from the ENTITIES section and gathers
 * each entity's pairs until the next code 0. writeEntity then turns each supported entity into a
 * Placemark, with its UTM coordinates converted to longitude/latitude by GeoMath. A byte-counting
 * stream under the reader drives the progress callback.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Point2
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object DxfKmlStreamConverter {
    /**
     * zone must lie in 1..60, which convert enforces; northern and swapXY are passed through to
     * GeoMath.cadUtmToLatLon unchanged.
     */
    data class Crs(val zone:Int, val northern:Boolean=true, val swapXY:Boolean=false)
    data class Result(val file:File, val entities:Long)

    fun convert(source:File,target:File,crs:Crs,progress:((Int,String)->Unit)?=null):Result {
        require(source.isFile){"DXF introuvable"}
        require(crs.zone in 1..60){"SCR UTM requis pour produire un KML"}
        target.parentFile?.mkdirs()
        /**
         * Floored at 1 so that the progress division can never divide by zero on an empty file.
         */
        var entities=0L; val size=source.length().coerceAtLeast(1L)
        FileInputStream(source).use { input ->
            val stream=CountingInputStream(input.buffered(1 shl 18))
            // ISO-8859-1 maps each byte to one char, so reading never fails and utf8OrLatin1 can
            // recover the original bytes later.
            stream.reader(Charsets.ISO_8859_1).buffered(1 shl 18).use { reader ->
            BufferedWriter(OutputStreamWriter(FileOutputStream(target),Charsets.UTF_8),1 shl 18).use { out ->
                out.appendLine("""<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document>""")
                out.appendLine("""<Style id="line"><LineStyle><color>ffffffff</color><width>1.2</width></LineStyle></Style>""")
                out.appendLine("""<Style id="poly"><LineStyle><color>ffffffff</color><width>1.5</width></LineStyle><PolyStyle><color>18ffffff</color></PolyStyle></Style>""")
                // Le DXF est lu par paires de lignes : code de groupe puis valeur.
                var inEntities=false; var type=""; val values=ArrayList<Pair<Int,String>>(48)
                // An entity is counted only when writeEntity returns non-null. Entities outside
                // ENTITIES, or with a blank type, are dropped.
                fun flush(){ if(inEntities && type.isNotBlank()){ if(writeEntity(out,type,values,crs)!=null) entities++; values.clear()
                        // The count measures bytes pulled through the buffers, so it runs ahead of
                        // parsing. For example, 5 MB consumed of a 20 MB file reports 25. The
                        // value is capped at 99, leaving 100 for the final call.
                        if(entities%1000L==0L) progress?.invoke((stream.count*100L/size).toInt().coerceIn(0,99),"DXF → KML · $entities objets") } }
                // A code line that is not an integer is skipped alone, so the following line is
                // then read as a code.
                while(true){ val codeLine=reader.readLine()?:break; val code=codeLine.trim().toIntOrNull()?:continue; val v=reader.readLine()?:break
                    // Code 0 ends the previous entity, so it is flushed before type is replaced.
                    // SECTION stays as the type so that the next line can spot its name.
                    if(code==0){ flush(); type=v.trim().uppercase(); values.clear(); if(type=="SECTION"){} else if(type=="ENDSEC"){inEntities=false;type=""} else if(type=="EOF"){type="";break}; continue }
                    // Values are only right-trimmed, which keeps the leading spaces in text.
                    values+=code to v.trimEnd(); if(type=="SECTION" && code==2 && v.trim().equals("ENTITIES",true)){inEntities=true;type="";values.clear()}
                }
                flush(); out.append("</Document></kml>")
            }
            }
        }
        progress?.invoke(100,"KML terminé · $entities objets")
        return Result(target,entities)
    }
    private fun findValue(values:List<Pair<Int,String>>, code:Int):String?=values.firstOrNull{it.first==code}?.second
    private fun findDouble(values:List<Pair<Int,String>>, code:Int):Double?=findValue(values,code)?.toDoubleOrNull()
    /**
     * The i-th X is paired with the i-th Y, and the result is cut to the shorter list. Values that
     * fail to parse are dropped before pairing.
     */
    private fun coordsPairs(values:List<Pair<Int,String>>):List<Point2>{
        val xs=values.filter{it.first==10}.mapNotNull{it.second.toDoubleOrNull()}
        val ys=values.filter{it.first==20}.mapNotNull{it.second.toDoubleOrNull()}
        return xs.indices.take(ys.size).map{ Point2(xs[it],ys[it]) }
    }
    /**
     * KML expects longitude first; Locale.US keeps the decimal point independent of the device
     * locale.
     */
    private fun coord(crs:Crs,p:Point2):String{ val ll=GeoMath.cadUtmToLatLon(p.x,p.y,crs.zone,crs.northern,crs.swapXY); return "%.9f,%.9f,0".format(Locale.US,ll.longitude,ll.latitude) }
    /**
     * Closed shapes repeat the first point to close the ring, so a 4-point polygon writes 5
     * coordinates.
     */
    private fun writeLine(out:Writer,crs:Crs,points:List<Point2>,closed:Boolean=false,name:String){ if(points.size<2)return; val pts=if(closed) points+points.first() else points
        out.append("<Placemark><name>${xml(name)}</name><styleUrl>#${if(closed)"poly" else "line"}</styleUrl>")
        if(closed) out.append("<Polygon><tessellate>1</tessellate><outerBoundaryIs><LinearRing><coordinates>${pts.joinToString(" "){coord(crs,it)}}</coordinates></LinearRing></outerBoundaryIs></Polygon>")
        else out.append("<LineString><tessellate>1</tessellate><coordinates>${pts.joinToString(" "){coord(crs,it)}}</coordinates></LineString>")
        out.appendLine("</Placemark>")
    }
    private fun writeEntity(out:Writer,type:String,v:List<Pair<Int,String>>,crs:Crs):Unit?{
        when(type){
            "POINT" -> { val p=Point2(findDouble(v,10)?:return null,findDouble(v,20)?:return null); out.appendLine("<Placemark><Point><coordinates>${coord(crs,p)}</coordinates></Point></Placemark>") }
            "LINE" -> writeLine(out,crs,listOf(Point2(findDouble(v,10)?:return null,findDouble(v,20)?:return null),Point2(findDouble(v,11)?:return null,findDouble(v,21)?:return null)),false,type)
            "LWPOLYLINE" -> { val p=coordsPairs(v); if(p.size<2)return null; writeLine(out,crs,p,((findValue(v,70)?.toIntOrNull()?:0)and 1)!=0,type) }
            "CIRCLE" -> { val c=Point2(findDouble(v,10)?:return null,findDouble(v,20)?:return null); val r=findDouble(v,40)?:return null
                // Each of the 72 points is 5° apart; writeLine adds the closing point.
                val p=(0 until 72).map{ val a=2.0*Math.PI*it/72; Point2(c.x+r*cos(a),c.y+r*sin(a)) }; writeLine(out,crs,p,true,type) }
            "ARC" -> { val c=Point2(findDouble(v,10)?:return null,findDouble(v,20)?:return null); val r=findDouble(v,40)?:return null
                val s=findDouble(v,50)?:0.0; val e=findDouble(v,51)?:360.0; if(!s.isFinite()||!e.isFinite()) return null
                // With s=350 and e=10, the span of -340 becomes 20, giving max(8,4)=8 steps and 9
                // points.
                var span=e-s; if(span<0) span+=ceil(-span/360.0)*360.0; span=span.coerceIn(0.0,360.0); val steps=max(8,ceil(span/5.0).toInt())
                val pts=(0..steps).map{ val a=Math.toRadians(s+span*it/steps); Point2(c.x+r*cos(a),c.y+r*sin(a)) }; writeLine(out,crs,pts,false,type) }
            "TEXT","MTEXT" -> { val p=Point2(findDouble(v,10)?:return null,findDouble(v,20)?:return null); val text=utf8OrLatin1(findValue(v,1)?:findValue(v,3)?:"").take(240); if(text.isBlank())return null
                out.appendLine("<Placemark><name>${xml(text)}</name><Point><coordinates>${coord(crs,p)}</coordinates></Point></Placemark>") }
            else -> return null
        }
        return Unit
    }
    /**
     * & is replaced first so that the entities added afterwards are not escaped twice.
     */
    private fun xml(v:String)=v.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;")
    /**
     * Text read as ISO-8859-1 keeps its original bytes; they are decoded as UTF-8 when valid,
     * otherwise the single-byte reading is kept for older files.
     */
    private fun utf8OrLatin1(s:String):String{ val bytes=s.toByteArray(Charsets.ISO_8859_1)
        // The decoder reports malformed input by throwing, which selects the Latin-1 fallback. For
        // example, the bytes C3 A9 become é.
        return try{ Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString() }catch(e:CharacterCodingException){ s } }
    /**
     * Only bytes actually returned are counted; end-of-stream results add nothing.
     */
    private class CountingInputStream(input:InputStream):FilterInputStream(input){ var count=0L; override fun read():Int{return super.read().also{if(it>=0)count++}}; override fun read(b:ByteArray,off:Int,len:Int):Int{return super.read(b,off,len).also{if(it>0)count+=it}} }
}
