// Stand-in for vCenter: serves the govmomi vCenter simulator (VPX model) over HTTPS on
// 127.0.0.1:$VCSIM_PORT (default 8989), shaped so that yavijava 6.0 can talk to it.
// With VCSIM_USER set, only that user and VCSIM_PASSWORD may log in.
package main

import (
	"crypto/tls"
	"fmt"
	"log"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/signal"
	"regexp"
	"strconv"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/esx"
	"github.com/vmware/govmomi/vim25/types"
)

// elements of the service content that vSphere 6.0 does not know
var unknown = regexp.MustCompile(`<(vStorageObjectManager|cryptoManager|failoverClusterConfigurator|failoverClusterManager|guestCustomizationManager|healthUpdateManager|hostSpecManager|siteInfoManager|storageQueryManager|tenantManager)[ >][^<]*</[A-Za-z]+>`)

// a ManagedObjectReference's type must come before its xsi:type
var morType = regexp.MustCompile(`(xsi:type="ManagedObjectReference") (type="[^"]*")`)

// vCenter's device labels, by the simulator's label prefix
var labels = map[string]string{"ethernet-": "Network adapter ", "cdrom-": "CD/DVD drive ", "disk-": "Hard disk "}

func relabel() {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Config == nil {
				return
			}
			count := map[string]int{}
			for _, d := range vm.Config.Hardware.Device {
				info := d.GetVirtualDevice().DeviceInfo
				if info == nil {
					continue
				}
				desc := info.GetDescription()
				for prefix, label := range labels {
					if strings.HasPrefix(desc.Label, prefix) || strings.HasPrefix(desc.Label, label) {
						count[prefix]++
						if strings.HasPrefix(desc.Label, prefix) {
							desc.Label = label + strconv.Itoa(count[prefix])
						}
					}
				}
			}
		})
	}
}

func rewrite(next http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if !strings.HasPrefix(r.URL.Path, "/sdk") {
			next.ServeHTTP(w, r)
			return
		}
		relabel()
		rec := httptest.NewRecorder()
		next.ServeHTTP(rec, r)
		body := unknown.ReplaceAllString(rec.Body.String(), "")
		body = strings.ReplaceAll(body, ` xmlns:XMLSchema-instance="http://www.w3.org/2001/XMLSchema-instance"`, "")
		body = strings.ReplaceAll(body, "XMLSchema-instance:type=", "xsi:type=")
		body = morType.ReplaceAllString(body, "$2 $1")
		for k, v := range rec.Header() {
			w.Header()[k] = v
		}
		w.Header().Del("Content-Length")
		w.WriteHeader(rec.Code)
		fmt.Fprint(w, body)
	})
}

func main() {
	port := os.Getenv("VCSIM_PORT")
	if port == "" {
		port = "8989"
	}
	// a second standard network, offered on every host
	esx.Datacenter.Network = append(esx.Datacenter.Network, types.ManagedObjectReference{Type: "Network", Value: "HaNetwork-Lab Network"})
	model := simulator.VPX()
	model.Portgroup = 0
	model.Pool = 1
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()
	var networks []types.ManagedObjectReference
	for _, n := range simulator.Map.All("Network") {
		networks = append(networks, n.Reference())
	}
	for i, h := range simulator.Map.All("HostSystem") {
		host := h.(*simulator.HostSystem)
		host.Network = networks
		// each host its own address, for lookups by IP
		host.Config.Network.Vnic[0].Spec.Ip.IpAddress = fmt.Sprintf("127.0.1.%d", i+1)
	}
	relabel()

	model.Service.TLS = new(tls.Config)
	model.Service.Listen = &url.URL{Host: "127.0.0.1:" + port}
	if user := os.Getenv("VCSIM_USER"); user != "" {
		model.Service.Listen.User = url.UserPassword(user, os.Getenv("VCSIM_PASSWORD"))
	}
	s := model.Service.NewServer()
	defer s.Close()
	s.Config.Handler = rewrite(s.Config.Handler)
	fmt.Printf("https://%s/sdk\n", s.URL.Host)

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	<-stop
}
