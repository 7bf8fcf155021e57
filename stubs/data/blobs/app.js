console.log("Acme Stand-in static resource");
