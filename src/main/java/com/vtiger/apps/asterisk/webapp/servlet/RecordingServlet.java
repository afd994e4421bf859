/*
 * Streams a stored call recording to the client as a file download. The id parameter becomes the
 * file name id.wav, which is refused if it holds any path component, and is then looked up in
 * CallEventDatabase, whose second detail is the directory prefix joined to that name. A missing
 * file raises ServletException; database and class-loading errors are logged at FATAL in doGet and
 * rethrown wrapped in ServletException. Only GET is handled.
 */
package com.vtiger.apps.asterisk.webapp.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.vtiger.apps.asterisk.webapp.service.CallEventDatabase;
import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

@WebServlet(name = "Recording", urlPatterns = {"/recording"})
public class RecordingServlet extends HttpServlet {

    private String className = this.getClass().getSimpleName();

    protected void sendRecording(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, SQLException, ClassNotFoundException {
        String uid = req.getParameter("id");
        String fileName = uid + ".wav";
        // File.getName returns the last path component, so an id such as a/b gives a/b.wav against
        // b.wav and is refused before any lookup.
        if (!fileName.equals(new File(fileName).getName())) {
            throw new ServletException("File doesn't exists on server.");
        }

        CallEventDatabase eventDatabase = CallEventDatabase.getInstance();
        String[] recordingDetails = eventDatabase.getRecordingInfo(uid);

        Log4jLogger logger = new Log4jLogger();
        // The stored prefix is joined by plain concatenation, so it must end with a separator: a
        // prefix /rec/ and id 42 give /rec/42.wav.
        File downloadFile = new File(recordingDetails[1] + fileName);
        if (!downloadFile.exists()) {
            logger.logMessage(className, Level.INFO, "File doesn't exists on server");
            throw new ServletException("File doesn't exists on server.");
        }

        logger.logMessage(className, Level.INFO, "File location on server::" + downloadFile.getAbsolutePath());
        logger.logMessage(className, Level.INFO, "Path in the database::" + recordingDetails[1]);

        ServletContext context = getServletContext();
        InputStream fileInputStream = new FileInputStream(downloadFile);
        String mimeType = context.getMimeType(downloadFile.getAbsolutePath());
        // The container's MIME mapping decides the content type; with no mapping the generic
        // binary type is sent.
        mimeType = (mimeType == null) ? "application/octet-stream" : mimeType;

        resp.setContentType(mimeType);
        // The file size is cast to int, so the length header is right only for files under 2^31
        // bytes.
        resp.setContentLength((int) downloadFile.length());
        String headerKey = "Content-Disposition";
        // An attachment disposition makes browsers save the file under the name id.wav instead of
        // opening it inline.
        String headerValue = String.format("attachment; filename=\"%s\"", fileName);
        resp.setHeader(headerKey, headerValue);

        try {
            ServletOutputStream outputStream = resp.getOutputStream();
            // Copies in 1KB chunks until read returns -1 at end of file; a 5000-byte file takes
            // five reads that return data.
            byte[] buffer = new byte[1024];
            int bytesRead = -1;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
        } finally {
            // The input file is closed even if writing fails, while the output stream is closed
            // only after a complete copy.
            fileInputStream.close();
        }

        logger.logMessage(className, Level.INFO, "File Downloaded Successfully");
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet Methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param req servlet request
     * @param resp servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            sendRecording(req, resp);
        } catch (SQLException ex) {
            // Lookup errors are logged at FATAL and rethrown as ServletException so the container
            // reports the failed request.
            Logger.getLogger(RecordingServlet.class.getName()).log(Level.FATAL, null, ex);
            throw new ServletException(ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(RecordingServlet.class.getName()).log(Level.FATAL, null, ex);
            throw new ServletException(ex);
        }

    }

    // </editor-fold>
}
