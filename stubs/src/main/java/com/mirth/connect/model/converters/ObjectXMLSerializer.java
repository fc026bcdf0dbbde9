// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model.converters;

import com.mirth.connect.model.*;
import com.mirth.connect.model.codetemplates.*;
import com.thoughtworks.xstream.XStream;

public class ObjectXMLSerializer {
  private static final ObjectXMLSerializer INSTANCE = new ObjectXMLSerializer();
  private final XStream xstream = new XStream();

  /**
   * Only these six aliases are registered, so other types need full class names in the XML, unlike
   * the real serializer.
   */
  private ObjectXMLSerializer() {
    xstream.alias("channel", Channel.class);
    xstream.alias("connector", Connector.class);
    xstream.alias("rule", Rule.class);
    xstream.alias("step", Step.class);
    xstream.alias("codeTemplateLibrary", CodeTemplateLibrary.class);
    xstream.alias("codeTemplate", CodeTemplate.class);
    xstream.allowTypesByWildcard(new String[] {"com.mirth.**"});
  }

  public static ObjectXMLSerializer getInstance() { return INSTANCE; }

  public String serialize(Object object) { return xstream.toXML(object); }
  public <T> T deserialize(String xml, Class<T> type) { return type.cast(xstream.fromXML(xml)); }
}
