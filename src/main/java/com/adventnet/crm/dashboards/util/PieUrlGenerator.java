package com.adventnet.crm.dashboards.util;

import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.PieDataset;

/**
 * Builds the link for each pie section or funnel band as the base url plus a fragment naming the
 * clicked key, in the same form as BarUrlGenerator.
 */
public class PieUrlGenerator implements PieURLGenerator{
    private String url = null;

    public PieUrlGenerator (String url){
        this.url = url;
    }

    public String generateURL(PieDataset dataset, Comparable key, int pieIndex){
        // The key's toString goes in unencoded, and the dataset and pie index are not used: key Q1
        // gives url#Q1.
        return url+"#"+key;
    }
}
