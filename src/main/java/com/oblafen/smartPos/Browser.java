/*
 * Shows web pages in an undecorated Swing window that hosts a JavaFX scene, and prints pages
 * without showing them. URLs are queued in two shared lists and consumed through the index listCt.
 * show builds the window once, and a 500 ms timeline then reloads and reshows the hidden window
 * whenever another pair is pending. preparePrint loads each queued first URL into an off-screen
 * engine and prints it once loading succeeds. All state is static, so every instance shares one
 * window, queue and engine set, and Swing-side methods hand JavaFX work to Platform.runLater.
 */
package com.oblafen.smartPos;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JFrame;

import org.sikuli.api.audio.DesktopSpeaker;

public class Browser {
  /**
   * Replaced by each scene build and by each print engine created in initPrinter2.
   */
  public static Stage stage;
  public JFXPanel jfxPanel;

  /**
   * Set by enableSound and read when building the scene and when closing, to pick the volume icon
   * shown on button4.
   */
  public static boolean hasSound=false;

  /**
   * Queued URL pairs share the index listCt. A pair counts as pending only when both lists hold an
   * entry at that index. Script threads add to them while the JavaFX timeline reads them.
   */
  public static List<String> listUrl1= Collections.synchronizedList(new ArrayList<String>());
  public static List<String> listUrl2= Collections.synchronizedList(new ArrayList<String>());
  /**
   * Index of the next entry to consume; show, preparePrint, the poll timeline and initFX2 each
   * advance it by one after reading.
   */
  public static volatile int listCt=0;

  /**
   * Window size in pixels; web views are sized from it, and initAndExecuteScript overwrites both
   * values with 80% of the screen.
   */
  public static int sizex=920; 
  public static int sizey=600;

  static JFrame frame = null;
  public static WebEngine webEngine1 = null;
  public static WebEngine webEngine2 = null;
  static Timeline timeline=null;
  /**
   * Used only by the sound timeline built in enableSound.
   */
  final DesktopSpeaker speaker = new DesktopSpeaker();
  static String printerName;
  static String printerPaperSize;
  /**
   * Paper for print layouts; setPrinterPaperSize picks A4, A5 or A6, and print may replace it with
   * a matching paper the printer supports.
   */
  static Paper paper = Paper.A4;

  /**
   * Static so the handlers built in createScene can swap its icon later.
   */
  static Button button4;
  static ImageView sound0;

  /**
   * When non-empty at the time the two-view scene is built, it is run in webEngine2 after each
   * successful load.
   */
  static String scriptInjected="";

  public Browser(){
  }

  /**
   * Queues one URL in each list, so with empty lists a pair becomes pending at index 0.
   */
  public Browser(String url1, String url2){
    setUrl1(url1);
    setUrl2(url2);
  }

  /**
   * The cast truncates (920.7 gives 920), and only windows built afterwards use the new size.
   */
  public void setSizeX(double x){
    sizex=(int)x;
  }

  public void setSizeY(double y){
    sizey=(int)y;
  }

  /**
   * Adds to the first list only, so the poll timeline, which needs both lists to reach listCt,
   * does not yet treat it as pending.
   */
  public void setUrl(String url){
    listUrl1.add(url);
  }

  public void setUrl1(String url1){
    listUrl1.add(url1);
  }

  public void setUrl2(String url2){
    listUrl2.add(url2);
  }

  /**
   * Precondition: the list holds an entry at listCt, otherwise List.get throws
   * IndexOutOfBoundsException.
   */
  public static String getUrl1(){
    return listUrl1.get(listCt);
  }

  public static String getUrl2(){
    return listUrl2.get(listCt);
  }

  /**
   * Only the first call builds the window, using the pair at listCt; later calls do nothing, and
   * later pairs reach the screen through the poll timeline.
   */
  public void show(){

    if (frame == null) 
    { 
        initAndShowGUI(getUrl1(),getUrl2());
        listCt++;
    }
  }

  public void setInjectedSript(String script){
    scriptInjected=script;
  }

  /**
   * Centres the frame: on a 1920x1080 screen a 920x600 frame goes to x=500, y=240.
   */
  public void initAndShowGUI(final String url1,final String url2) {
    // This method is invoked on Swing thread
    frame = new JFrame("OblaFen");
    frame.setUndecorated(true);
    final JFXPanel fxPanel = new JFXPanel();
    frame.add(fxPanel);
    frame.setSize(sizex,sizey);
    frame.setAlwaysOnTop(true);
    frame.setVisible(true);
    // Hiding instead of disposing keeps the frame around so the poll timeline can make it visible
    // again.
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (int) ((screenSize.getWidth() - frame.getWidth()) / 2);
    int y = (int) ((screenSize.getHeight() - frame.getHeight()) / 2);
    frame.setLocation(x, y);

    // The JavaFX scene has to be built on the JavaFX thread, so this queues it there.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
          initFX(fxPanel,url1,url2);
      }
    });
  }

  /**
   * Creates the repeating timeline once; later calls only restart it. It expects a frame to exist,
   * since each tick reads frame.isVisible().
   */
  public void enableSound(){
     if (timeline==null){
         timeline = new Timeline(new KeyFrame(
         Duration.seconds(10),
             new EventHandler<ActionEvent>() {
             public void handle(ActionEvent ae) {
                  try {
                        if (frame.isVisible()){
                        // Plays the clip every 10 seconds, but only while the window is visible.
                        speaker.play(new URL("http://media.example/pos/wav/bell.wav"));  
                        }
                  } catch (MalformedURLException e) {
                        e.printStackTrace();
                  }
             }
     }));
     // Runs until button4 or the close button stops it.
     timeline.setCycleCount(Animation.INDEFINITE);
   }

   timeline.play();
   hasSound=true;
  }

  /**
   * The first call builds a hidden frame and prints through it; later calls print while that frame
   * has never been made displayable; once a visible window exists, calls do nothing.
   */
  public void preparePrint(){
    
    if (frame == null) 
    { 
        initAndPrint(getUrl1());
        listCt++;
    }
    else if (!frame.isDisplayable())
    {
        // The hidden print frame is up already: each later receipt prints through a new engine.
        final String url1 = getUrl1();
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
              initPrinter2(url1);
          }
        });
        listCt++;
    }
  }

  /**
   * Prints as soon as the page finishes loading. The listener stays attached, so every later
   * successful load of this engine prints again; it prints this engine even where a later
   * receipt has taken webEngine1 meanwhile.
   */
  public static void initPrinter2(String u1) {

        // A new view and engine for every receipt, so a slow load does not get replaced by the
        // next one.
        stage = new Stage();
        WebView browser1 = new WebView();
        final WebEngine engine = browser1.getEngine();
        webEngine1 = engine;
        webEngine1.load(u1);
        // SUCCEEDED is reported later on the JavaFX thread, so attaching the listener right after
        // load still catches the first completion.
        webEngine1.getLoadWorker().stateProperty().addListener(

                new ChangeListener<State>() {
                    @Override
                    public void changed(ObservableValue<? extends State> observable,
                        State oldState, State newState) {

                        if (newState == State.SUCCEEDED) {
                           // print reads the static webEngine1, so it is pointed back at this
                           // engine before printing.
                           webEngine1 = engine;
                           print();
                        }
                    }
                });

        
  }


  /**
   * The frame is never made visible; creating the JFXPanel starts the JavaFX runtime, so the
   * runLater below has a thread to run on.
   */
  public void initAndPrint(String url1)  {
    frame = new JFrame("OblaFen");
    frame.setUndecorated(true);
    final JFXPanel fxPanel = new JFXPanel();
    frame.add(fxPanel);
    frame.setSize(sizex,sizey);
    
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
          initPrinter2(url1);
      }
    });
  }

  public void setPrinterName(String printerName){
        Browser.printerName=printerName;
  }

  /**
   * Any other size name leaves paper unchanged, but the name is still stored, and print uses it to
   * prefix-match the papers the printer supports.
   */
  public void setPrinterPaperSize(String printerPaperSize){
        Browser.printerPaperSize=printerPaperSize;
        if ("A4".equals(printerPaperSize)) paper = Paper.A4;
        if ("A5".equals(printerPaperSize)) paper = Paper.A5;
        if ("A6".equals(printerPaperSize)) paper = Paper.A6;
  }

  /**
   * Starts from the default printer; with a name set, each printer whose name starts with it is
   * checked and the last match wins (for "HP", printers "HP A" then "HP B" give "HP B"), and the
   * last matching supported paper replaces paper.
   */
  public static void print(){
        javafx.print.Printer printer =javafx.print.Printer.getDefaultPrinter();
        if (printerName!=null){
            for( javafx.print.Printer p:javafx.print.Printer.getAllPrinters() ){
              Main.log("Printer Name:"+p.getName());

              if (p.getName().startsWith(printerName)){
                for(Paper mypaper:p.getPrinterAttributes().getSupportedPapers() ){
                  Main.log("Papers size:"+mypaper.getName());
                  // With no paper size set, the printer's papers are left alone.
                  if ( printerPaperSize != null && mypaper.getName().startsWith(printerPaperSize) ){
                        Main.log("Chosen papers size :"+mypaper.getName());
                        paper=mypaper;
                        
                  }
                }
                printer=p;
              }
           }
        }

        // No default printer and none of that name: there is nothing to print on.
        if (printer == null) {
            Main.log("No printer to print on");
            return;
        }
        // Portrait layout with the printer's default margins on the chosen paper.
        PageLayout pageLayout = printer.createPageLayout(paper,PageOrientation.PORTRAIT,javafx.print.Printer.MarginType.DEFAULT);    
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        // createPrinterJob returns null when no job can be made; nothing prints then.
        if(job!=null){
            job.getJobSettings().setPageLayout(pageLayout);
            // Prints whatever page webEngine1 holds at this moment.
            webEngine1.print(job);
            // Ending the job sends it to the printer.
            job.endJob();
        }
  }

  private static void initFX(JFXPanel fxPanel,String u1,String u2) {
        // This method is invoked on JavaFX thread
        Scene scene = createScene(u1,u2);
        fxPanel.setScene(scene);

        // Poll for queued URLs and reopen the hidden window with the next one
        Timeline time;
        // Polls every 500 ms on the JavaFX thread, so the check and the reload run alongside
        // button handlers without extra locking.
        time = new Timeline(new KeyFrame(
        Duration.millis(500),
        new EventHandler<ActionEvent>() {
          public void handle(ActionEvent actionEvent) {
            // Example: listCt 1, both lists of size 2 and window hidden, so listUrl1[1] is loaded,
            // the window shows and listCt becomes 2; the second list's entry is only counted,
            // never loaded.
            if( listCt < listUrl1.size() && listCt < listUrl2.size() && !frame.isVisible())
            {
              if( webEngine1 != null ) { webEngine1.load(getUrl1()); }
              frame.setVisible(true);
              listCt++;
            }
          }
        })
    );

    time.setCycleCount(Animation.INDEFINITE);
    time.play();
  }

  /**
   * Precondition: the stored id has at least two characters, or substring throws; "xabcx" gives
   * "abc".
   */
  private static String getSessionId(){
    // drop the first and last character of the stored session id
    return ApiCallsAndRelatedMethods.sessionId.substring(1, ApiCallsAndRelatedMethods.sessionId.length()-1);
  }

private static Scene createScene(String url1,String url2) {
        stage=new Stage();
        WebView browser1 = new WebView();
        WebView browser2 = new WebView();

        URI uri2 = URI.create(url2);
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        // Registers "sid=<id>" as a Set-Cookie for url2 before loading it, so the second view's
        // request can carry the session.
        headers.put("Set-Cookie", Arrays.asList("sid=" + getSessionId()));
        boolean injectCode=false;
        try {
           CookieHandler.getDefault().put(uri2, headers);
        } catch (IOException e) {
         e.printStackTrace();
        }

    webEngine1=browser1.getEngine();
    webEngine1.load(url1);
    webEngine2=browser2.getEngine();
    webEngine2.load(url2);

     stage.setTitle("OblaFen");
     final HBox hbox = new HBox();

     final VBox vbox = new VBox();

     // Each icon is read from a classpath resource beside this class, and the resource must be
     // present for the Image to build.
     final ImageView invoice = new ImageView(new Image(
      Browser.class.getResourceAsStream("order.png")
     ));
     final ImageView control = new ImageView(new Image(
      Browser.class.getResourceAsStream("screwdriver.png")
     ));
     final ImageView printer = new ImageView(new Image(
      Browser.class.getResourceAsStream("printer11.png")
     ));  
     final ImageView exit = new ImageView(new Image(
      Browser.class.getResourceAsStream("exit.png")
     ));  
     final ImageView sound1 = new ImageView(new Image(
      Browser.class.getResourceAsStream("volume1.png")
     ));  
     sound0 = new ImageView(new Image(
      Browser.class.getResourceAsStream("volume0.png")
     ));  

     final Button button1 = new Button("",invoice);
     final Button button2 = new Button("",control);
     final Button button3 = new Button("",printer);     
     // The starting icon reflects whether sound was enabled before the scene was built.
     if (hasSound){
       button4 = new Button("",sound1);
     }else{
       button4 = new Button("",sound0);
     }
     final Button button5 = new Button("",exit);     

     vbox.getChildren().add(button1);
     vbox.getChildren().add(button2);
     vbox.getChildren().add(button3);
     vbox.getChildren().add(button4);
     vbox.getChildren().add(button5);

     button1.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
                // The displayed web view is the hbox's first child, so replacing index 0 switches
                // pages while the button column stays at index 1.
                hbox.getChildren().set(0,browser1);
           }
     });

     button2.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
                 hbox.getChildren().set(0,browser2);
           }
     });

     button3.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
                 print();
           }
     });

     // Only stops the sound and shows the muted icon; hasSound stays true and nothing here
     // restarts it.
     button4.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
                if (timeline!=null){
                 button4.setGraphic(sound0);
                 timeline.stop();
                } 
           }
     });

     // Hides rather than disposes, so the poll timeline can reshow the window with the next pair;
     // it also stops any sound.
     button5.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
                frame.setVisible(false);
                if (hasSound){
                  button4.setGraphic(sound1);
                }else{
                  button4.setGraphic(sound0);
                }
                if (timeline!=null){
                 timeline.stop();
                }
           }
     });

     Group root1 = new Group();
     Scene scene = new Scene(root1, 0, 0);
     stage.setScene(scene);

     hbox.getChildren().add(browser1);
     hbox.getChildren().add(vbox);
     root1.getChildren().add(hbox);
     vbox.setSpacing(7);

     // Leaves room for the button column: 920x600 gives views of at most 820x578.
     browser1.setMaxHeight(sizey-22);
     browser1.setMaxWidth(sizex-100);

     browser2.setMaxHeight(sizey-22);
     browser2.setMaxWidth(sizex-100);

     // The listener reads scriptInjected on every successful load, so later changes take effect,
     // but only if a script was set before this scene was built.
     if (scriptInjected.length()>0){
              webEngine2.getLoadWorker().stateProperty().addListener(
                  new ChangeListener<State>() {
               @Override
               public void changed(ObservableValue<? extends State> observable,
                  State oldState, State newState) {

                  if (newState == State.SUCCEEDED) {
                     webEngine2.executeScript(scriptInjected);
                  }
               }
           });
     }

     return scene;

  }

  /**
   * Replaces any earlier window with a new one at 80% of the screen, not kept on top, holding a
   * single web view.
   */
  public void initAndExecuteScript(final String url1,final String script) {
    // Queues url1 and then loads url1 itself, whatever earlier entries are still queued.
    setUrl1(url1);
    
    // A window of an earlier call is released once the new one shows (JavaFX stays up while one does).
    final JFrame previous = frame;
    frame = new JFrame("OblaFen");
    frame.setUndecorated(true);
    final JFXPanel fxPanel = new JFXPanel();
    frame.add(fxPanel);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920x1080 screen this gives 1536x864, which the centring below places at x=192, y=108.
    sizex=(int)(screenSize.getWidth()*0.8);
    sizey=(int)(screenSize.getHeight()*0.8); 
    
    frame.setSize(sizex,sizey);
    frame.setAlwaysOnTop(false);
    frame.setVisible(true);
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    // Disposed only after the new frame is visible.
    if (previous != null)
        previous.dispose();

    int x = (int) ((screenSize.getWidth() - frame.getWidth()) / 2);
    int y = (int) ((screenSize.getHeight() - frame.getHeight()) / 2);
    frame.setLocation(x, y);

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
          initFX2(fxPanel,url1,script);
      }
    });
  }

  /**
   * Builds the single-view scene, sets the session cookie for u1 before loading, then loads u1 and
   * advances listCt.
   */
  private static void initFX2(JFXPanel fxPanel,String u1,String script) {
        // This method is invoked on JavaFX thread
        Scene scene = createScene(u1);
        fxPanel.setScene(scene);
        URI uri1 = URI.create(u1);
        Map<String, List<String>> headers1 = new LinkedHashMap<String, List<String>>();
        // Same "sid=<id>" cookie as the two-view scene, here scoped to u1.
        headers1.put("Set-Cookie", Arrays.asList("sid=" + getSessionId()));
        try {
            CookieHandler.getDefault().put(uri1, headers1);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
      
      webEngine1.load(u1);
      // Advances listCt by one, counting the entry queued at the start of initAndExecuteScript.
      listCt++;
      frame.setVisible(true);
  }


/**
 * The stage title follows each page title the engine reports.
 */
private static Scene createScene(String url1) {
        stage=new Stage();
        stage.setWidth(sizex);
        stage.setHeight(sizey);
        
        WebView browser1 = new WebView();
        
        // Example: 1536x864 gives a minimum of 1536x764, leaving 100 px for the button row, whose
        // minimum height is 100.
        browser1.setMinWidth(sizex);
        browser1.setMinHeight(sizey-100);

        webEngine1 = browser1.getEngine();
        webEngine1.setJavaScriptEnabled(true);
        webEngine1.titleProperty().addListener(
         new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue<? extends String> ov, String oldvalue, String newvalue) {
               stage.setTitle(newvalue);
            }
         });

     stage.setTitle("OblaFen");
     final VBox vbox = new VBox();
     final HBox hbox = new HBox();
     hbox.setMinHeight(100);
     
     Group root = new Group();
     Scene scene = new Scene(root, 0, 0);
     stage.setScene(scene);
     
     browser1.resize(sizex,sizey);
     final Button button1 = new Button("OLA");

     hbox.getChildren().add(button1);
     root.getChildren().add(vbox);
     vbox.getChildren().add(browser1);
     vbox.getChildren().add(hbox);

     button1.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle(ActionEvent event) {
               // Runs an empty script in the current engine.
               webEngine1.executeScript("");
           }
     });

     return scene;
  }
}
