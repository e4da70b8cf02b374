/*
 * Reads an HTTP response body as UTF-8 and, unless it looks like JSON, parses it as XML. From the
 * XML it takes the rss version, the first channel and every item element, builds a BaseRSSModel
 * from them and returns that model encoded as JSON. getElementDetail turns each element into
 * parallel name and value lists for its attributes and child elements. A body starting with { or
 * [, or one that fails to parse as XML, is returned unchanged; a failure to read the body returns
 * null.
 */
package com.quanovo.libv2.util;

import com.quanovo.libv2.model.BaseRSSModel;
import com.quanovo.libv2.model.RSSElementModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSSUtil {
	private static final String TAG = "RSSUtil";

	public static String RSStoJson(HttpEntity entity){

		BaseRSSModel rss = new BaseRSSModel();
		Document doc = null;
		String body;
		
		try {
			// UTF-8 is used only when the entity declares no charset of its own.
			body = EntityUtils.toString(entity,"UTF-8");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return null;
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		//外部エンティティを読み込まない
		try {
			// With external general and parameter entities turned off, the parser does not load
			// files or URLs named in a DOCTYPE. If the factory rejects a feature, the error is
			// only printed and parsing continues.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		//Document取得
		try {
			// A body whose trimmed text starts with { or [ is treated as JSON: doc stays null and
			// the raw body is returned at the end.
			if(!body.trim().startsWith("{") && !body.trim().startsWith("[")) {
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				// Any parse error below is only printed and leaves doc null, so malformed XML also
				// falls through to returning the raw body.
				doc = docBuilder.parse(new InputSource(new StringReader(body)));
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			
		} catch (SAXException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		//DocumentからModelへ
		if (doc != null) {
			try {
				// "1.0" stays as the version when there is no rss element or it has no version
				// attribute.
				rss.setVersion("1.0");
				// getElementsByTagName searches the whole tree, so the first rss element found
				// anywhere is used.
				NodeList root = doc.getElementsByTagName("rss");

				//ルート要素確認
				if(root != null && root.getLength()>0) {
					Node node = root.item(0);
					if(node != null ) {
						NamedNodeMap attributes = node.getAttributes();
						Node attribute;
						//バージョンがある場合はセット
						attribute = attributes.getNamedItem("version");
						if(attribute != null ) {
							rss.setVersion(attribute.getNodeValue());
						}
					}
				}
				//チャンネル要素
				NodeList nodeChannel = doc.getElementsByTagName("channel");
				
				if(nodeChannel != null && nodeChannel.getLength() > 0) {
					// Only the first channel element is converted.
					RSSElementModel channel = getElementDetail(nodeChannel.item(0));
					rss.setChannel(channel);
				}

				//アイテム要素
				NodeList nodeItems = doc.getElementsByTagName("item");
				
				if(nodeItems != null && nodeItems.getLength() > 0) {
					ArrayList<RSSElementModel> items = new ArrayList<RSSElementModel>();
					Node nodeItem;
					RSSElementModel item;
					
					// Every item element in the document, at any depth, is collected in document
					// order.
					for(int i = 0; i < nodeItems.getLength(); i++) {
						nodeItem = nodeItems.item(i);
						item = getElementDetail(nodeItem);
						if(item != null) {
							items.add(item);
						}
					}
					rss.setItems(items);
				}
				
				// The status is 200 whenever this block finishes; 400 comes only from an
				// org.apache.http.ParseException raised inside it.
				rss.setStatuscode(200);	//ロード通ったらとりあえず200
				
			} catch (ParseException e) {
				rss.setStatuscode(400);
				e.printStackTrace();
			}
			return JSON.encode(rss);
		}
		return body;
	}
	
	/**
	 * Copies a node's attributes and its direct child elements into parallel name and value lists.
	 * Each list pair is set on the model only when it is non-empty. Returns null only for a null
	 * node.
	 */
	private static RSSElementModel getElementDetail(Node item) {

		if(item == null ) return null;
		
		RSSElementModel rssItem = new RSSElementModel();
		ArrayList<String> attributeNames = new ArrayList<String>();
		ArrayList<String> attributeValues = new ArrayList<String>();
		ArrayList<String> elementNames = new ArrayList<String>();
		ArrayList<String> elementValues = new ArrayList<String>();
		
		NamedNodeMap attributes = item.getAttributes();
		if(attributes != null ) {
			Node node;
			//タグ内名前付き属性の全取得
			for(int i = 0; i < attributes.getLength(); i++) {
				node = attributes.item(i);
				attributeNames.add(node.getNodeName());
				attributeValues.add(node.getNodeValue());
			}
		}
		//子要素取得
		NodeList elements = item.getChildNodes();
		
		if (elements != null ) {
			Node node;
			//子要素の中身を全取得
			for (int i = 0; i < elements.getLength(); i++) {
				node = elements.item(i);
				
				// Text, comment and other non-element children are skipped. Child elements named
				// item are also left out, so a channel does not embed its items.
				if (node.getNodeType() == Node.ELEMENT_NODE &&
				!"item".equals(node.getNodeName())) {
					elementNames.add(node.getNodeName());
					// getTextContent joins all descendant text, so <title>A<b>B</b></title> yields
					// "AB".
					elementValues.add(node.getTextContent());
					Log.d(TAG,"name:"+node.getNodeName()+" "+"value:"+node.getTextContent());
				}
			}
		}
		if(attributeNames.size() > 0) {
			rssItem.setAttributeNames(attributeNames);
			rssItem.setAttributeValues(attributeValues);
		}
		if(elementNames.size() > 0) {
			rssItem.setElementNames(elementNames);
			rssItem.setElementValues(elementValues);
		}
		return rssItem;
	}
}
