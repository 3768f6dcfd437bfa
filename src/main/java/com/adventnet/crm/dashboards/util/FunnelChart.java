/*
 * Renders a funnel chart for a pie-style dataset onto a Graphics2D and fills an HTML image map
 * with one clickable polygon per drawn section. Sections are stacked top to bottom, one per item,
 * and each section's height is proportional to its value. createFunnelChart allocates the image
 * and delegates to drawFunnelChart. drawFunnelChart first measures the legend on a scratch image,
 * then lays out the title, funnel and legend vertically in that order. The funnel and drawLegend
 * each build a fresh DefaultDrawingSupplier and take one colour per dataset item, so colours match
 * by item index; saveChartAsJPEG can then write the image as a PNG into the temp directory.
 */
package com.adventnet.crm.dashboards.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.FormatUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.PieDataset;

public class FunnelChart{
    /**
     * Minimum pixel height added to every section with a non-zero value so that small values stay
     * visible; zero or null values get no height at all.
     */
    private static final int minSecHt = 8;

    /**
     * Thin stroke for the leader lines that run from each section to its value label.
     */
    private static final BasicStroke thinStroke = new BasicStroke(1.0f);

    private static final BasicStroke wideStroke = new BasicStroke(2.0f);

    private static Font textFont = new Font("Arial", Font.PLAIN, 10);

    private static Font legendTitleFont = new Font("Arial", Font.BOLD, 10);

    private static Font chartTitleFont = new Font("Arial", Font.BOLD, 14);

    public static final Paint ELLIPSE_COLOR = Color.DARK_GRAY;

    /**
     * The outline paint sequence used by the renderer.
     */
    public static final Paint[] OUTLINE_COLORS = {Color.black};
    
    /**
     * The default fill paint sequence.
     */
    public static final Paint[] SERIES_COLORS = {
        new Color(127,183,127), // sage green
        new Color(54,95,159), // blue
        new Color(255,204,102), // orange
        new Color(255,96,56),
        new Color(201,201,95),
        new Color(204,102,0),
        new Color(255,111,183), // pale pink
        new Color(179, 98, 98), // rust
        new Color(153, 153, 204), // pale purple
        new Color(120, 193, 237),
        new Color(165, 102, 185), // light purple
        new Color(205,164,152), // beige
        new Color(255, 102, 102), // pale red
        new Color(0,255,255),
        new Color(40, 80, 80)
        };  
        
    /**
     * Creates the image of the Funnel chart
     *
     * @param reportId the report id of the custom report
     * @param chartName the name of the chart to be drawn
     * @param chartTitle the title of the chart
     * @param legendTitle the legend title of the chart
     * @param ds the dataset for drawing the chart
     * @param imgWidth the width of the image
     * @param imgHeight the height of the image
     * @param effect a boolean condition  stating whether the 3D effect is to be provided or not
     * @param imap the StringBuffer the image map is appended to
     * @param axisInfo the details of the X-axis and the Y-axis
     * @return The BufferedImage of the Funnel chart that is drawn
     */
    public static BufferedImage createFunnelChart(Long reportId,String chartName,String chartTitle,String legendTitle,PieDataset ds,int imgWidth,int imgHeight,boolean effect,StringBuffer imap,HashMap axisInfo)throws Exception{
            // Draws into an indexed-colour image, so gradients and series colours are mapped onto
            // its fixed palette.
            BufferedImage bim = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics2D g2d = (Graphics2D) bim.getGraphics();
            // The imap buffer is filled as a side effect; the image is returned even when there is
            // no data, showing only a message.
            drawFunnelChart(reportId,g2d,ds,chartName,chartTitle,legendTitle,imgWidth,imgHeight,effect,imap,axisInfo);
            return bim;
    }
  
    /**
     * Draws the Funnel chart
     *
     * @param reportId the report id of the custom report
     * @param g2d the Graphics2D to be painted on
     * @param ds the dataset for drawing the chart
     * @param chartName the name of the chart to be drawn
     * @param chartTitle the title of the chart
     * @param legendTitle the legend title of the chart
     * @param imgWidth the width of the image
     * @param imgHeight the height of the image
     * @param effect a boolean condition  stating whether the 3D effect is to be provided or not
     * @param imap the StringBuffer the image map is appended to
     * @param axisInfo the details of the X-axis and the Y-axis
     * @return The Graphics2D of the Funnel chart that is drawn
     */

    public static Graphics2D drawFunnelChart(Long reportId,Graphics2D g2d, PieDataset ds,String chartName,String chartTitle,String legendTitle,int imgWidth,int imgHeight,boolean effect,StringBuffer imap,HashMap axisInfo){
        // URLs are built only when a report id is given; otherwise the image-map areas carry a
        // title but no href.
        PieUrlGenerator urlGenerator=null;
        if(reportId!=null){
            String url="/crm/CustomReport.do?actionItem=run&reportId="+reportId;
            urlGenerator=new PieUrlGenerator(url);
        }  
        // The formatter reads "xaxis" at construction and the section labels below read
        // "typeInfo", so axisInfo must hold a non-null "xaxis" string and a "typeInfo" map.
        PieToolTipFormatter toolTipGenerator=new PieToolTipFormatter(axisInfo);
         // Starts from the user's locale and switches to the currency locale; if that lookup
         // throws, the user's locale is kept and only the stack trace is printed.
         Locale currLocale = AuthUtil.getUserCredential().getUserLocale();
	  try {
		currLocale = FormatUtil.getCurrencyLocale();
	  } catch (Exception e) {
		e.printStackTrace();
	  }
        // Depth in pixels of the curved section edges; with the effect off it is 0, so each quadTo
        // control point lies on the straight chord and the edges come out flat.
        double arcHeight = 10;
        if(!effect){
                arcHeight = 0;
        }
        // The original size is kept because imgWidth and imgHeight are reused below as the
        // funnel's own width and height.
        int orgWidth = imgWidth;
        int orgHeight = imgHeight;
        if (ds == null || ds.getItemCount()==0) {
                g2d.setBackground(Color.white);
                g2d.clearRect(0,0,orgWidth,orgHeight);
                String noDataMsg = "No Data Available";
                float centerY = orgHeight/2;
                 FontMetrics fm = g2d.getFontMetrics(textFont);
                float centerX = orgWidth / 2 - fm.stringWidth(noDataMsg) / 2;
                g2d.setPaint(Color.black);
                g2d.drawString(noDataMsg, centerX, centerY);
                return g2d;
            
        }
        else {
            DefaultDrawingSupplier drawingSupplier = new 
              DefaultDrawingSupplier( SERIES_COLORS, OUTLINE_COLORS,
                                      DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,    
                                      DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                                      DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
            double xOffset = 25;
            double yOffset = 25;	
            float legendX = 20f;
            float legendWidth = orgWidth - legendX;
            float legendChartGap = 15f;
            float bottomSpacing = 5f;
            // The legend is drawn once on a throwaway image only to learn its height, which must
            // be known before the funnel height can be computed; the real legend is drawn last,
            // below the funnel.
            BufferedImage bim = new BufferedImage(orgWidth, orgHeight, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics2D dummyG2d = (Graphics2D)bim.getGraphics();
            float legendHeight = drawLegend(dummyG2d,ds,legendTitle,legendX,10,legendWidth);
            dummyG2d.dispose();
            g2d.setBackground(Color.white);
            g2d.clearRect(0,0,orgWidth,orgHeight);

            if(chartTitle!=null){
                g2d.setPaint(Color.black);
                 g2d.setFont(chartTitleFont);
                FontMetrics fm = g2d.getFontMetrics(chartTitleFont);
                float titleX = orgWidth/2-fm.stringWidth(chartTitle)/2;
                // The title baseline sits 5 pixels plus one line height below the top, and the
                // funnel moves down by that plus 5 more; with a line height of 17, titleY is 22
                // and yOffset becomes 25 + 27 = 52.
                float titleY =  5 + fm.getHeight();
                g2d.drawString(chartTitle,titleX,titleY);
                yOffset +=titleY+5f;
            }

            // The funnel height is whatever remains after the legend, top offset, gap and bottom
            // margin; for example, 400 - 45 - 52 - 15 - 5 = 283.
            imgHeight-=(legendHeight+yOffset+legendChartGap+bottomSpacing);
            // This is the width of an equilateral triangle of that height (2h/√3), so the sides
            // slope at 60 degrees, matching tanTheeta = √3; a height of 283 gives a width of 326.
            imgWidth = (int) (2.0*imgHeight / Math.sqrt(3));
            double tanTheeta = Math.sqrt(3);

            //Partial area calculation
            int noOfSecs = ds.getItemCount();
            // Null values count as 0, and an item counts as a non-zero section only when its value
            // is non-zero.
            double  total = 0;
            int nonZeroSecs=0;
            for(int i=0;i<ds.getItemCount();i++){
                Number num = ds.getValue(i);
                double value = num!=null?num.doubleValue():0d;
                if(value!=0d)
                    nonZeroSecs++;
                total+=value;
            }
            List secHeightsList = new ArrayList();
            for(int i=0;i<ds.getItemCount();i++){
                Number num = ds.getValue(i);
                double value = num!=null?num.doubleValue():0d;
                // Each height is the value's share of what remains after reserving minSecHt per
                // non-zero section, plus that reserve, so the non-zero heights sum to imgHeight;
                // values 30, 10 and 0 with imgHeight 200 leave 184 to share and give heights 146,
                // 54 and 0.
                double secHeight = (value/total)*(imgHeight-(nonZeroSecs*minSecHt));
                if(secHeight!=0d)//non-zero sections get at least the minimum section height
                    secHeight+=minSecHt;
                secHeightsList.add(new Double(secHeight));
            }	
            // When every value is zero or null, the funnel and image map are skipped and the else
            // branch draws a message instead.
            if(nonZeroSecs>0){
               double starty = yOffset;
               double startx = xOffset;
               // The corner lists hold noOfSecs+1 points: index i is the top edge of section i and
               // index i+1 its bottom edge, with the start lists tracing the left side and the end
               // lists the right side.
               List startXpoints = new ArrayList();
               startXpoints.add(new Float(startx));
               List startYpoints = new ArrayList();
               startYpoints.add(new Float(starty));
               List endXpoints = new ArrayList();
               endXpoints.add(new Float(startx+imgWidth));
               List endYpoints = new ArrayList();
               endYpoints.add(new Float(starty));
               Double[] secHeights = (Double[])secHeightsList.toArray(new Double[0]);
               double nextx = 0;
               for(int i=0;i<noOfSecs;i++){
                   double secHeight = (secHeights[i].doubleValue());
                   // Each side moves inward by height/√3 per section so both edges follow the
                   // 60-degree triangle sides; nextx holds the total inset from the right edge.
                   double triBaseWidth = secHeight/tanTheeta;
                   startx+=triBaseWidth;
                   starty+=secHeight;
                   nextx+=triBaseWidth;
                   startXpoints.add(new Float(startx));
                   startYpoints.add(new Float(starty));
                   endXpoints.add(new Float((imgWidth-nextx)+xOffset));
                   endYpoints.add(new Float(starty));
                   
               }
               // The lowest 20% of the funnel height, but at least 10 pixels, is drawn as a stem
               // of constant width instead of narrowing to a point; an imgHeight of 200 gives a
               // 40-pixel stem zone.
               double funnelHeight = (imgHeight*.20)<10?10:(imgHeight*.20);
               Paint paint=null;
               boolean funnelBottomReached = false;
               double funnelTailX =0;
               double funnelTailY = 0;
               double funnelTailWidth = 0;
               double currentHeight=0;
               String imapString = "<MAP NAME= '"+chartName+"'>";
               for(int i = 0;i<startXpoints.size()-1;i++){
                   // A colour is taken for every item, even a zero-height one that is never
                   // filled, which keeps the colours aligned with drawLegend.
                   paint = drawingSupplier.getNextPaint();
                   GeneralPath path = new GeneralPath();
                   float x1 = ((Float)startXpoints.get(i)).floatValue();
                   float y1 = ((Float)startYpoints.get(i)).floatValue();
                   float x2 = ((Float)endXpoints.get(i)).floatValue();
                   float y2 = ((Float)endYpoints.get(i)).floatValue();
                   float x3 = ((Float)startXpoints.get(i+1)).floatValue();
                   float y3 = ((Float)startYpoints.get(i+1)).floatValue();
                   float x4 = ((Float)endXpoints.get(i+1)).floatValue();
                   float y4 = ((Float)endYpoints.get(i+1)).floatValue();
                   g2d.setStroke(wideStroke);
                   // With the effect on, a gradient ellipse 20 pixels tall, centred on the top
                   // edge, is painted before the first section so that the section fill overlaps
                   // it and it reads as the funnel mouth.
                   if(i==0 && effect){
                      GradientPaint redtowhite = new GradientPaint (x1,  y1 - 10, Color.DARK_GRAY, x2,  y1, Color.WHITE);
                      Ellipse2D.Double elipse = new Ellipse2D.Double(x1, y1 - 10,  x2 - x1,  20);
                      g2d.setPaint(redtowhite);
                      g2d.fill(elipse);
                   }
                   double secHeight = (secHeights[i].doubleValue());
                   if(secHeight!=0d){
                     path.moveTo(x1, y1);
                     // The first section whose bottom lies within funnelHeight of the funnel
                     // bottom becomes the stem start. excessHt is how far the stem zone reaches
                     // above that bottom; a bottom exactly at the funnel bottom with funnelHeight
                     // 40 gives excessHt 40, so each side is cut 40/√3 ≈ 23 pixels inward from x3
                     // and x4, and the outline then drops vertically.
                     if(Math.abs(imgHeight - (y3-yOffset)) <=funnelHeight && !funnelBottomReached){
                            path.quadTo((x1+x2)/2,(y1+y2)/2+(float)arcHeight,x2,y2);
                            double excessHt = funnelHeight-(Math.abs(imgHeight-(y3-yOffset)));
                            double excessWidth = excessHt/Math.sqrt(3);
                            float cx2 =  x3 - (float)excessWidth;
                            float cy2 =  y3 - (float)excessHt;
                            float cx1 =  x4 + (float)excessWidth;
                            float cy1 =  y3 - (float)excessHt;
                            path.lineTo(cx1, cy1);
                            Double lastSecHt = (Double)secHeightsList.get(i);
                            path.lineTo(cx1,y2+(float)lastSecHt.doubleValue());
                            // Only the last section's bottom uses the shallower arc (arcHeight -
                            // 5), or a straight line without the effect, so the funnel's end
                            // differs from the inner seams.
                            if(i==startXpoints.size()-2){
                                if(effect){
                                    path.quadTo((cx1+cx2)/2,y2+(float)lastSecHt.doubleValue()+(float)arcHeight-5,cx2,y2+(float)lastSecHt.doubleValue());
                                }else{
                                    path.lineTo(cx2,y2+(float)lastSecHt.doubleValue());
                                }
                            }else{
                                path.quadTo((cx1+cx2)/2,y2+(float)lastSecHt.doubleValue()+(float)arcHeight,cx2,y2+(float)lastSecHt.doubleValue());
                            }
                            path.lineTo(cx2, cy2);
                            // The stem's left x, running bottom y and width are kept for the
                            // following sections, and funnelBottomReached makes this branch run
                            // only once.
                            funnelTailX =  cx2;
                            funnelTailY =  y2+(float)lastSecHt.doubleValue() ;
                            funnelTailWidth = cx1 -cx2;
                            funnelBottomReached=true;
                            // The right edge is replaced by the stem's right side so that the
                            // image-map polygon and the leader line use it.
                            x2=x4=((float)funnelTailX+(float)funnelTailWidth);
                            y4=(float)funnelTailY;
                    }else if(funnelBottomReached){
                            path.moveTo((float)funnelTailX, (float)funnelTailY);
                            Double lastSecHt = (Double)secHeightsList.get(i);
                            float cx =  ((float)funnelTailX+(float)funnelTailX+(float)funnelTailWidth)/2f;
                            path.quadTo(cx, (float)funnelTailY+(float)arcHeight, (float)funnelTailX+(float)funnelTailWidth, (float)funnelTailY);
                            path.lineTo((float)funnelTailX+(float)funnelTailWidth,(float)funnelTailY+(float)lastSecHt.doubleValue());
                            if(i==startXpoints.size()-2){
                                if(effect){
                                    path.quadTo(cx, (float)funnelTailY+(float)lastSecHt.doubleValue()+(float)arcHeight-5, (float)funnelTailX, (float)funnelTailY+(float)lastSecHt.doubleValue());
                                }else{
                                    path.lineTo((float)funnelTailX, (float)funnelTailY+(float)lastSecHt.doubleValue());
                                }
                            }else{
                                path.quadTo(cx, (float)funnelTailY+(float)lastSecHt.doubleValue()+(float)arcHeight, (float)funnelTailX, (float)funnelTailY+(float)lastSecHt.doubleValue());
                            }
                            // The stem bottom advances so that the next block starts where this
                            // one ends.
                            funnelTailY+=(float)lastSecHt.doubleValue();
                            x2=x4=((float)funnelTailX+(float)funnelTailWidth);
                            y4=(float)funnelTailY;
                    }else{
                            // An ordinary section is a trapezoid between two triangle widths, with
                            // a curved top and bottom.
                            path.quadTo((x1+x2)/2,(y1+y2)/2+(float)arcHeight,x2,y2);
                            path.lineTo(x4, y4);
                            path.quadTo((x3+x4)/2,(y3+y4)/2+(float)arcHeight,x3,y3);
                    }
                    path.closePath();
                    g2d.setPaint(paint);
                    g2d.fill(path);
                    // Null keys and values show as "-" in the map.
                    String key = ds.getKey(i)!=null?ds.getKey(i).toString():"-";
                    String value = ds.getValue(i)!=null?ds.getValue(i).toString():"-";
                    String areaString = "<AREA SHAPE='POLY' COORDS='";
                    // The corners run top-left, top-right, bottom-right, bottom-left, giving the
                    // section outline without its curves.
                    String coordString = x1+","+y1+","+x2+","+y2+","+x4+","+y4+","+x3+","+y3;
                    // The tooltip is escaped because it is placed inside a single-quoted title
                    // attribute.
                    String titleString = escapeHtml(toolTipGenerator.generateToolTip(ds,key));
                    areaString+= coordString+"' title='"+titleString+"' ";
                    if(urlGenerator!=null){
                        String href = urlGenerator.generateURL(ds,key,i);
                        areaString+= "href='"+href+"'>";
                    }else{
                        areaString+= ">";
                    }
                    imapString+=areaString;
                    boolean showToolTips = true;
                    if(showToolTips){
                            float ht =  ((Double)secHeightsList.get(i)).floatValue();
                            // The leader length is the space right of the funnel, taking 40% for
                            // even sections and 20% for odd ones so that neighbouring labels are
                            // staggered; orgWidth 500, funnel width 326 and xOffset 25 leave 149,
                            // giving 59 or 29 pixels.
                            int lineLen = (int)(orgWidth - imgWidth - xOffset);
                            if(i%2==0)
                                lineLen = (int)(lineLen*.4f);
                            else 
                                lineLen = (int)(lineLen *.2f);

                            // The line starts at the midpoint of the section's right edge and runs
                            // horizontally.
                            Line2D.Float line =  new Line2D.Float ((x2+x4)/2, (y2+y4)/2,
                                                      (x2+x4)/2+lineLen, (y2+y4)/2);

                            g2d.setPaint(Color.lightGray);
                            g2d.setStroke(thinStroke);
                            g2d.draw(line);
                            g2d.setPaint(Color.BLACK);
                            g2d.setFont(textFont);
                            String yaxisName=(String) axisInfo.get("yaxis");
                             HashMap typeInfo=(HashMap) axisInfo.get("typeInfo");                    
                             Integer dataType=(Integer) typeInfo.get("yaxis");
                             String toolTip = ds.getValue(i)!=null?ds.getValue(i).toString():"-";
                             // Currency-typed y values are formatted with the chosen locale; all
                             // other values use the value's toString.
                             if(ds.getValue(i)!=null && (dataType!=null && dataType.equals(FormatUtil.TYPE_CURRENCY))){
                                toolTip = NumberFormat.getCurrencyInstance(currLocale).format(ds.getValue(i));
                             }
                            g2d.drawString(toolTip, (x2+x4)/2+lineLen+2f, (y2+y4)/2+3f);
                    }
                 }  
              }
            imapString+="</MAP>";
            // The map is appended only when a buffer is given and a funnel was drawn.
            if(imap!=null)
                imap.append(imapString);
            }else{
                g2d.setBackground(Color.white);
                // Clears all but the bottom 20 pixels, reusing legendX as that margin, and centres
                // the message in the cleared area.
                int ht = (int)(orgHeight-legendX);
                g2d.clearRect(0,0,orgWidth,ht);
                String noDataMsg = "No Data Available";
                float centerY = ht/2;
                FontMetrics fm = g2d.getFontMetrics(textFont);
                float centerX = orgWidth / 2 - fm.stringWidth(noDataMsg) / 2;
                g2d.setPaint(Color.black);
                g2d.drawString(noDataMsg, centerX, centerY);
            }
            // The legend sits legendChartGap below the funnel bottom, whose position came from the
            // measured legend height.
            float legendY = (float)(yOffset+imgHeight+legendChartGap);
            drawLegend(g2d,ds,legendTitle,legendX,legendY,legendWidth);
            return g2d;
        }
    }

    /**
     * Escapes text for use inside a single-quoted HTML attribute
     */
    private static String escapeHtml(String text){
        // The ampersand is replaced first so that entities produced by the later replacements are
        // not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&","&amp;").replace("'","&#39;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
    }

    /**
     * Saves the Funnel chart as PNG image
     * @param bim the BufferedImage to be rendered
     * @return filename  The name of file that is returned
     */
    public static String saveChartAsJPEG(BufferedImage bim)throws Exception{
        // The name is built from the current millisecond time, and only the bare file name is
        // returned, so the file must be looked up in java.io.tmpdir; the image is written as PNG
        // whatever the method name says.
        String fileName = System.getProperty("java.io.tmpdir")+File.separator+"funnel"+System.currentTimeMillis()+".png";
        File file = new File(fileName);
        ImageIO.write(bim, "png", file);
        return file.getName();
    }

    /**
     * Draws the legend of the chart
     *
     * @param g2d the Graphics2D to be painted on the image
     * @param ds the data set of the chart
     * @param legendTitle the legend title of the chart
     * @param legendX the x-coordinate of the legend
     * @param legendY the y-coordinate of the legend
     * @param legendWidth the width of the legend
     * @return float The height occupied by the legend
     */

    private static float drawLegend(Graphics2D g2d,PieDataset ds,String legendTitle,float legendX,float legendY,float legendWidth){
        // A fresh supplier cycles the same colours from the start, so item i gets the same colour
        // as funnel section i.
        DefaultDrawingSupplier drawingSupplier = new 
	  DefaultDrawingSupplier( SERIES_COLORS, OUTLINE_COLORS,
				  DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,    
				  DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
				  DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
       
       float legendItemSpacing = 8f;
       float legendVSpacing = 15f;
       FontMetrics fm = g2d.getFontMetrics(textFont);
       // The title baseline is at legendY, and the first row of items sits one row spacing, 15
       // pixels, lower.
       float legendItemY = legendY+legendVSpacing;
       float legendItemX = legendX;
       g2d.setPaint(Color.black);
       g2d.setFont(legendTitleFont);
       // legendTitle must not be null, because drawString rejects a null string.
       g2d.drawString(legendTitle,legendX,legendY);
       fm = g2d.getFontMetrics(legendTitleFont); 
       for(int i=0;i<ds.getItemCount();i++){
           Number val = ds.getValue(i);
           Paint paint = drawingSupplier.getNextPaint();
          // Items with a null value are left out of the legend but still take a colour.
          if(val!=null){
               String key  = ds.getKey(i) !=null?ds.getKey(i).toString():"-";
               // Each item takes 3 × 8 pixels for the swatch, gap and trailing space, plus its
               // label width; an item that would end past legendWidth starts a new row at legendX.
               float legendItemLen = (legendItemSpacing*3f)+fm.stringWidth(key);
           if((legendItemX+legendItemLen)>legendWidth){
               legendItemY+=legendVSpacing;
               legendItemX = legendX;
           }
               g2d.setPaint(paint);
               // The swatch is an 8-pixel square whose bottom sits on the label baseline, and the
               // label starts 16 pixels from the swatch's left side.
               Rectangle2D.Float rec = new Rectangle2D.Float(legendItemX,legendItemY-legendItemSpacing,legendItemSpacing,legendItemSpacing);
               g2d.fill(rec);
               g2d.setPaint(Color.black);
               g2d.setFont(textFont);
               g2d.drawString(key,legendItemX+(legendItemSpacing*2f),legendItemY);
               legendItemX+=legendItemLen;
           }
       }
        // The height runs from the title baseline to the last row's baseline, so it is 15 when no
        // item is shown.
        return legendItemY -  legendY;
   }    
}
