/*
 * Shows a small Swing chooser window that opens either the file GUI or the text GUI, or skips the
 * chooser and starts the file GUI when the command-line arguments parse. Startup goes main, then
 * the constructor, then init, which either hands off to SSEFileGUI or builds two stacked buttons
 * whose listeners dispose this frame before building the chosen GUI. Startup failures go to
 * Helpers.reportFatalStartupError, and later ones to an error dialog built by
 * showFatalErrorDialog.
 */
package com.bralelix.sse.launcher;

import com.bralelix.sse.AlgorithmSelfDiagnostics;
import com.bralelix.sse.Helpers;
import com.bralelix.sse.components.MessageDialog;
import com.bralelix.sse.dao.SettingsDataHolder;
import com.bralelix.sse.gui.SSEFileGUI;
import com.bralelix.sse.gui.SSETextGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MainLauncher extends JFrame {

	private static final long serialVersionUID = 1L;
	private static ResourceBundle textBundle;
	
	static {
		Locale locale = Locale.getDefault();
		// Loaded once in the static initializer, so the bundle exists before the constructor's
		// super call reads the window title.
		textBundle = ResourceBundle.getBundle("res.ParanoiaLauncher", locale);
	}
	
	private String[] args;
	
	/**
	 * Main entry point
	 */
	public static void main(String[] args) {
		
		try {
			// Runs before the look and feel is set or any window is created.
			AlgorithmSelfDiagnostics.runStartupGateOrExit();
		
			// APPLY MODERN LOOK AND FEEL
			// reads the appearance setting from ssefe.conf;
			// falls back to the system picker if the settings file is absent or not yet created
			String appearance = "system";
			try {
				// Any Throwable while reading the setting leaves the value at "system".
				appearance = SettingsDataHolder.getSettingsDataHolder("ssefe.conf", true).getPersistentDataString("SETTINGS_APPEARANCE", "system");
			} catch (Throwable e) {
				// settings file absent or unreadable — fall back to system picker
			}
			Helpers.applyModernLookAndFeel(appearance);

			new MainLauncher(args);
		} catch(Throwable t) {
			Helpers.reportFatalStartupError(t);
		}
	}
	
	public MainLauncher(String[] args) {
		// A missing key throws here, outside the try below, so it reaches the catch in main rather
		// than showFatalErrorDialog.
		super(textBundle.getString("paranoialauncher.title"));
		try {
			init(args);
		} catch(Throwable t) {
			t.printStackTrace();
			showFatalErrorDialog(t);
		}
	}
	
	public void init(String[] args) {
		
		Object[] argsParsed = null;
		if(args != null && args.length > 0) {
			try {
				// A non-null result selects the file GUI directly; an exception leaves argsParsed
				// null, so the chooser is shown instead.
				argsParsed = Helpers.getNumberOfEncAndUnenc(args);
			}
			catch(Exception e) {
				// Arguments error, launcher continues
			}
		}
		
		// file arguments given -> go directly to FE gui
		if(argsParsed != null) {
			dispose();

			// If bootstrap returns false the JVM exits with status 0.
			if(!SSEFileGUI.bootstrap(args)) {
				System.exit(0);
			}
			
			return;
		}
		
		// Equal minimum and maximum sizes fix the frame at 530x320, matching two 160-pixel buttons
		// in the 2x1 grid below.
		setMinimumSize(new Dimension(530,320));
		setMaximumSize(new Dimension(530,320));
		this.args = args;
		
		setResizable(false);
        setLocationByPlatform(true);
        setLocationRelativeTo(this);
		
		JButton launchFEButton = new JButton("   " + textBundle.getString("paranoialauncher.fe.title"));
		launchFEButton.setFont(new Font("Arial", Font.PLAIN, 28));
		launchFEButton.setPreferredSize(new Dimension(530, 160));
		launchFEButton.setHorizontalAlignment(SwingConstants.LEADING);
		launchFEButton.setOpaque(true);
		launchFEButton.setFocusPainted(false);
		launchFEButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				
				try {
					new SSEFileGUI(args);
				} catch(Throwable t) {
					t.printStackTrace();
					showFatalErrorDialog(t);
				}
				
			}
		});
		
		JButton launchTEButton = new JButton("   " + textBundle.getString("paranoialauncher.te.title"));
		launchTEButton.setFont(new Font("Arial", Font.PLAIN, 28));
		launchTEButton.setPreferredSize(new Dimension(530, 160));
		launchTEButton.setHorizontalAlignment(SwingConstants.LEADING);
		launchTEButton.setOpaque(true);
		launchTEButton.setFocusPainted(false);
		launchTEButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				
				try {
					new SSETextGUI();
				} catch(Throwable t) {
					t.printStackTrace();
					showFatalErrorDialog(t);
				}
				
			}
		});
		
        // All icons load in one try, so one failed resource skips the remaining icons and
        // setIconImages, but the window still opens.
        try {
        	Image imgFE = Helpers.loadImageFromResource(MainLauncher.class, "pfe_mainicon", "png");
            Image imgTE = Helpers.loadImageFromResource(MainLauncher.class, "pte_mainicon", "png");
            
            launchFEButton.setIcon(new ImageIcon(imgFE));
            launchTEButton.setIcon(new ImageIcon(imgTE));
            
            List<Image> appIcons = new ArrayList<Image>();
            appIcons.add(ImageIO.read(getClass().getResource("/res/icon_launcher_16.png")));
            appIcons.add(ImageIO.read(getClass().getResource("/res/icon_launcher_32.png")));
            appIcons.add(ImageIO.read(getClass().getResource("/res/icon_launcher_64.png")));
            appIcons.add(ImageIO.read(getClass().getResource("/res/icon_launcher_128.png")));
            setIconImages(appIcons);
		}
		catch (Exception ioe) {
			ioe.printStackTrace();
		}
        
        JPanel leftInnerButtonPane = new JPanel(new GridLayout(2,1));
        
        leftInnerButtonPane.add(launchFEButton);
        leftInnerButtonPane.add(launchTEButton);
        
        add(leftInnerButtonPane, BorderLayout.CENTER);
        
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the primary screen, for example a 1920x1080 screen gives x = (1920 - 530) / 2
        // = 695 and y = (1080 - 320) / 2 = 380; this overrides the placement set earlier.
        int x = (int) ((dimension.getWidth() - getWidth()) / 2);
        int y = (int) ((dimension.getHeight() - getHeight()) / 2);
        setLocation(x, y);
        
        // Closing the chooser without picking a GUI ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
	}
	
	private void showFatalErrorDialog(Throwable t) {
		// The title is empty; the message text is set below once the trace is formatted.
		final MessageDialog messageDialog = new MessageDialog(this, "", MessageDialog.TYPE_ERROR);
		// Helpers shortens the trace with a limit of 10.
		final String message = Helpers.getShortenedStackTrace(t, 10);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				messageDialog.dispose();
				System.out.println("Exiting: " + t.getLocalizedMessage());
				// After closing the dialog the listener throws an Error carrying the shortened
				// trace.
				throw new Error(message);
			}
		};
		messageDialog.addCustomActionListener(actionListener);
		// Wrapping in html and turning newlines into br tags lets the label show the trace on
		// several lines.
		messageDialog.setText("<html>" + message.replaceAll("\n", "<br/>") + "</html>");
		messageDialog.showDialog();
	}
}
