/*
 * Shows the log passed in the "mailbody" extra and lets the user post it or dismiss it; both
 * buttons close the activity. The post runs on an HttpThread subclass started just before finish,
 * so the upload continues after the activity closes. A toast appears only when isSent reports
 * success.
 */
package cn.quarovo.log;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.quarovo.android.HttpThread;
import cn.quarovo.ui.R;

import java.io.UnsupportedEncodingException;

public class NotificationActivity extends Activity 
{
	String logBody = null;
	String gameName = null;	
    /** Called when the activity is first created. */
	
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.log );
        // May be null if the extra is missing, in which case getBytes in the send handler throws
        // NullPointerException.
        logBody = getIntent().getStringExtra( "mailbody" ); 
        gameName = getIntent().getStringExtra( "gamename");
        final TextView logView = (TextView)this.findViewById( R.id.LogText );
        logView.setText( logBody );
        
        // send
        Button sendLogBtn = (Button) findViewById( R.id.SendLog );
        sendLogBtn.setOnClickListener( new View.OnClickListener() 
        {
            public void onClick( View v )
            {
            	// The post runs on its own thread; the toast shows once the server has taken it.
            	HttpThread post = new HttpThread( NotificationActivity.this.getApplicationContext(), "http://logs.example:8888/collapse/servlet/DataServlet" )
            	{
            		@Override
            		public void run()
            		{
            			super.run();
            			// isSent is read after super.run returns, so the post attempt has finished
            			// by then.
            			if ( isSent() )
            			{
            				// The toast is posted to the UI thread because this code runs on the
            				// worker thread.
            				runOnUiThread( new Runnable()
            				{
            					public void run()
            					{
            						Toast.makeText( getBaseContext(), "发送成功", Toast.LENGTH_LONG).show();
            					}
            				} );
            			}
            		}
            	};
            	try{
            		// Encoding to UTF-8 and decoding back gives the same text for well-formed
            		// strings; UTF-8 support is required of every JVM, so the catch should not
            		// run.
            		post.setPostContent( new String( logBody.getBytes( "UTF-8" ), "UTF-8" ) );
            	}
            	catch( UnsupportedEncodingException e )
            	{
            		e.printStackTrace();
            		Log.i( "lht", "code" );
            	}
            	post.start();
            	finish();
            }
        } ); 
        
        // no-send
        Button noSendingLogBtn = (Button)findViewById( R.id.NoSendingLog );
        noSendingLogBtn.setOnClickListener( new View.OnClickListener()
        {
        	@Override
			public void onClick( View v ) 
        	{
        		finish();
    		}
        });
    }
}
