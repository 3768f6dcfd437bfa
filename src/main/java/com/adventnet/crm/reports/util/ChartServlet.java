/*
 * Serves a report chart to an HTTP GET as a PNG. If fileName names an image already saved in the
 * JVM temp directory, that file is read back. Otherwise ChartUtil.getChart is called with the
 * reportId, the requested width and height, and the standard date filter that
 * CustomizeReportAction reads from the request, and its chart entry becomes the image. The finally
 * block deletes the temp file whether the request succeeds or fails.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.reports.actions.CustomizeReportAction;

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

public class ChartServlet extends HttpServlet{

    private static Logger logger = Logger.getLogger(ChartServlet.class.getName());
  
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       
        String fileName    = req.getParameter("fileName");
        // only the bare name of a chart FunnelChart.saveChartAsJPEG saved in the temp directory
        String safeName    = (fileName == null || !fileName.matches("funnel\\d+\\.png")) ? null : fileName;
        // matches needs the whole string to fit the pattern, so funnel12.png passes, while
        // funnel.png, funnel12.png.bak or any name with a directory part does not.
        String fileLoc    = System.getProperty("java.io.tmpdir")+File.separator+safeName;
        File file = new File(fileLoc);
        try 
        {   
            ServletOutputStream out  = res.getOutputStream();
            // Long.valueOf and Integer.parseInt throw NumberFormatException for a missing or
            // non-numeric parameter. The catch block below then handles it before any image is
            // written.
            Long repId    = Long.valueOf(req.getParameter("reportId") );
            int chartWidth    = Integer.parseInt(req.getParameter("chartWidth") );
            int chartHeight    = Integer.parseInt(req.getParameter("chartHeight") );

            HashMap stdDateFilterDetails = CustomizeReportAction.getStdDateFilterDetails(req);
            logger.log(Level.FINER,"Standard Filter applied: {0}",stdDateFilterDetails);                

            BufferedImage chart = null;
            if(file.exists())
            {
                logger.log(Level.FINER,"Image File already exists: {0}",file);
                chart  = ImageIO.read(file);                
            }
            else
            {
                logger.log(Level.FINER,"Image File doesn't exists: {0}. Creating newly",file);
                // Both boolean flags are passed as false, and the width and height are the same
                // values later used to draw a JFreeChart result.
                HashMap chartDetails     = ChartUtil.getChart(false,repId,false,chartWidth,chartHeight,stdDateFilterDetails);                
                Object obj = chartDetails.get("chart");
                // A ready BufferedImage is used as it is; anything else is cast to JFreeChart and
                // drawn at the requested width and height.
                if(obj instanceof BufferedImage)
                    chart     = (BufferedImage) obj;
                else
                    chart     = ((JFreeChart) obj).createBufferedImage(chartWidth,chartHeight);
            }
            ChartUtilities.writeBufferedImageAsPNG(out, chart);
            if(out != null)
                out.close();
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Deleting Image file on exception: {0}",file);
            e.printStackTrace();
            file.delete();
        }
        finally
        {
            // This runs on every path, so after an exception the file gets a second delete;
            // File.delete just returns false when the file is already gone.
            file.delete();
        }
        
    }
}
