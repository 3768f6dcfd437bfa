/*
 * Renders the word kept in the session under "imageWord" as a 145 by 24 PNG and writes it straight
 * to the response stream. The word is drawn in bold monospaced text over a grey background
 * speckled with small dots. Exceptions inside the try are printed to standard error, not sent to
 * the client.
 */
package com.adventnet.crm.common.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecureServlet extends HttpServlet {
    Logger logger = Logger.getLogger(SecureServlet.class.getName());

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        ByteArrayOutputStream baos = null;
        try {
            ServletOutputStream out = res.getOutputStream();
            baos = new ByteArrayOutputStream();
            // the word the sign-up page kept in the session for the check
            String ranWord = (String) req.getSession().getAttribute("imageWord");
            BufferedImage img = new BufferedImage(145, 24, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = img.createGraphics();
            graphics.setColor(new Color(153, 153, 153));
            graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
            graphics.setColor(Color.black);
            int ranPick = 0;
            // Dots sit on a grid every 10 pixels across and 5 down, starting at pixel 1.
            for (int k = 1; k < img.getWidth(); k += 10) {
                for (int n = 1; n < img.getHeight(); n += 5) {
                    // ranPick grows by 2 per dot and resets once past 4, so the x,y offsets cycle
                    // (0,1), (2,3), (4,5).
                    graphics.drawOval(k + ranPick++, n + ranPick++, 1, 1);
                    if (ranPick > 4) {
                        ranPick = 0;
                    }
                }
            }
            graphics.setFont(new Font("Monospaced", Font.BOLD, 23));
            // The baseline at y=20 leaves 4 pixels below in the 24-pixel-high image; a missing
            // session word makes this throw, and the catch absorbs it.
            graphics.drawString(ranWord, 20, 20);
            ImageIO.write(img, "png", out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }
}
