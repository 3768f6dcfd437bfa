/*
 * Serves a dashboard item's chart to an HTTP GET as a PNG, reading an image already saved in the
 * JVM temp directory when fileName names one. Otherwise it builds the image through
 * DashboardUtil.getDashboardItem for the requested dashboard item, width and height. Unlike the
 * report chart servlet, it applies no date filter, logs failures at FINER and does not close the
 * output stream itself. The temp file is deleted in the finally block on success and failure
 * alike.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.dashboards.util.DashboardUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class ImageServlet extends HttpServlet{

    private static Logger logger = Logger.getLogger(ImageServlet.class.getName());
  
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       
        String fileName    = req.getParameter("fileName");
        // only the bare name of a chart FunnelChart.saveChartAsJPEG saved in the temp directory
        String safeName    = (fileName == null || !fileName.matches("funnel\\d+\\.png")) ? null : fileName;
        // Only names that fully match funnel digits .png are kept; a name with a directory part or
        // another extension fails the match.
        String fileLoc    = System.getProperty("java.io.tmpdir")+File.separator+safeName;
        File file = new File(fileLoc);
        try 
        {   
            ServletOutputStream out  = res.getOutputStream();
            // A missing or non-numeric dbItemId, chartWidth or chartHeight throws
            // NumberFormatException, which the catch block handles before any image is written.
            Long dbItemId    = Long.valueOf(req.getParameter("dbItemId") );
            int chartWidth    = Integer.parseInt(req.getParameter("chartWidth") );
            int chartHeight    = Integer.parseInt(req.getParameter("chartHeight") );

            BufferedImage chart = null;
            if(file.exists())
            {
                logger.log(Level.FINER,"Image File already exists: {0}",file);
                chart  = ImageIO.read(file);                
            }
            else
            {
                logger.log(Level.FINER,"Image File doesn't exists: {0}. Creating newly",file);
                HashMap chartDetails     = DashboardUtil.getDashboardItem(false, false,dbItemId,true,chartWidth ,chartHeight);                
                Object obj = chartDetails.get("chart");
                // A ready BufferedImage is used as it is; otherwise the value is cast to
                // JFreeChart and drawn at the requested size.
                if(obj instanceof BufferedImage)
                    chart     = (BufferedImage) obj;
                else
                    chart     = ((JFreeChart) obj).createBufferedImage(chartWidth,chartHeight);
            }
            ChartUtilities.writeBufferedImageAsPNG(out, chart);
        }
        catch(Exception e)
        {
            logger.log(Level.FINER,"Deleting Image file on exception: {0}",file);
            e.printStackTrace();
            file.delete();
        }
        finally
        {
            logger.log(Level.FINER,"Finally Deleting the image file: {0}",file);
            // This delete runs on every path, so it repeats the catch block's delete after an
            // exception; File.delete returns false when nothing is left to remove.
            file.delete();
            
        }
        
    }
}
