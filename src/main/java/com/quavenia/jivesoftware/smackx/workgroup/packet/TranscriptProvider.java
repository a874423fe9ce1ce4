/*
 * Turns a transcript element into a Transcript holding its sessionID attribute and the message and
 * presence stanzas found inside it, kept together in one list in document order.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.provider.IQProvider;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TranscriptProvider extends IQProvider<Transcript> {

   public TranscriptProvider() {
       super();
   }

   public Transcript parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
      // Read before the loop advances the parser, while it still sits on the transcript start tag.
      String sessionID = parser.getAttributeValue("", "sessionID");
      List<Stanza> messages = new ArrayList<Stanza>();

      boolean done = false;
      while (!done) {
          int eventType = parser.next();
          // Start tags with any other name are ignored, and the loop keeps stepping through their
          // content.
          if (eventType == XmlPullParser.START_TAG) {
              if (parser.getName().equals("message")) {
                  messages.add(PacketParserUtils.parseMessage(parser));
              }
              else if (parser.getName().equals("presence")) {
                  messages.add(PacketParserUtils.parsePresence(parser));
              }
          }
          else if (eventType == XmlPullParser.END_TAG) {
              // Parsing ends at the first transcript end tag met, leaving the parser on it.
              if (parser.getName().equals("transcript")) {
                  done = true;
              }
          }
      }

      return new Transcript(sessionID, messages);
   }
}
